package com.lf.battman.db.battery;

import com.lf.commons.util.ObjectUtil;

import java.beans.Beans;
import java.util.List;

/**
 * This holder has public, mutable fields, and the constructor keeps the caller's lists themselves,
 * so later changes to those lists show through.
 */
public class LocationInfo {
	public String mxSeries;
	public String description;
	public List rowStates;
	public List loids;

	public LocationInfo() throws InstantiationException {
		super();		
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");
	}
	/**
	 * Instance a {@link LocationInfo} object to carry information about a location
	 * @param mxSeries mxSeries
	 * @param description Description
	 * @param rowstate list of RowStates
	 * @param loids list of LOIDs
	 */
	public LocationInfo(String mxSeries, String description, List rowstate, List loids) {
		this.mxSeries = mxSeries;
		this.description = description;
		this.rowStates = rowstate;
		this.loids = loids;
	}

	@Override
	public String toString() {
		// Only mxSeries appears in the text form.
		return "mxseries=" + this.mxSeries;
	}

	public boolean isSameAs(LocationInfo o) {
		return ObjectUtil.valuesEqual(this, o);
	}
}
