package com.lf.battman.config;

import java.util.Hashtable;

/** Default values for database figures. */
public final class DbDefaults {

  /** Weight in grams of one rechargeable battery, by battery size (see MeasurementData.sumTotalWeight). */
  public static final Hashtable<String, Integer> DEFAULT_FILTER = new Hashtable<String, Integer>();

  static {
    DEFAULT_FILTER.put("AAA", Integer.valueOf(12));
    DEFAULT_FILTER.put("AA", Integer.valueOf(27));
    DEFAULT_FILTER.put("C", Integer.valueOf(80));
    DEFAULT_FILTER.put("D", Integer.valueOf(160));
    DEFAULT_FILTER.put("9V", Integer.valueOf(45));
    DEFAULT_FILTER.put("14500", Integer.valueOf(20));
    DEFAULT_FILTER.put("18650", Integer.valueOf(46));
    DEFAULT_FILTER.put("21700", Integer.valueOf(68));
    DEFAULT_FILTER.put("26650", Integer.valueOf(90));
  }

  private DbDefaults() {
  }
}
