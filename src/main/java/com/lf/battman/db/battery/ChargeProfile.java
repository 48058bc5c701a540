package com.lf.battman.db.battery;

import com.lf.commons.util.ObjectUtil;

/**
 * Small class holding key values of a charge profile.
 */
public class ChargeProfile
{

    /** Capacity in mAh */
    public Double capaInmAh = null;

    /**
     * The ratio values are kept as plain strings and may each be null. No format or range is
     * checked here, so whatever text is stored is returned unchanged.
     */
    public String ratioText = null;
    public String ratioStdCharge = null;
    public String ratioFstCharge = null;
    public String ratioStdDischarge = null;
    public String ratioFstDischarge = null;


    /** Empty constructor */
    public ChargeProfile()
    {}


    /**
     * Full setter
     */
    public ChargeProfile(Double capaInmAh, String ratioText, String ratioStdCharge, String ratioFstCharge, String ratioStdDischarge,
                         String ratioFstDischarge)
    {
        // Every argument is stored as given, and nulls are accepted for all fields, including the
        // capacity.
        this.capaInmAh = capaInmAh;
        this.ratioText = ratioText;
        this.ratioStdCharge = ratioStdCharge;
        this.ratioFstCharge = ratioFstCharge;
        this.ratioStdDischarge = ratioStdDischarge;
        this.ratioFstDischarge = ratioFstDischarge;
    }

//------------------------------------------------------------------------------------------------------------------

    /** String representation of this object */
    @Override
    public String toString()
    {
        // Null fields appear as the text "null", because string concatenation turns a null
        // reference into that word.
        return "capaInmAh=" + capaInmAh + ", ratioText=" + ratioText + ", ratioStdCharge=" + ratioStdCharge + ", ratioFstCharge="
               + ratioFstCharge + ", ratioStdDischarge=" + ratioStdDischarge + ", " + "ratioFstDischarge=" + ratioFstDischarge;
    }

    //------------------------------------------------------------------------------------------------------------------

    /**
     * Compares this object with the given object.<br/>
     * See also {@link ObjectUtil#valuesEqual(Object, Object)} for details.
     *
     * @param other
     *            the other object
     * @return the result of the comparison
     */
    public boolean matches(ChargeProfile other)
    {
        // The comparison is handed over entirely, so the helper's rules on null, field types and
        // equality apply here unchanged.
        return ObjectUtil.valuesEqual(this, other);
    }

}
