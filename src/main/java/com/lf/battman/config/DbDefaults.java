package com.lf.battman.config;

import java.util.Hashtable;

/** Default values for database figures. */
public final class DbDefaults {

  /** Weight in grams of one rechargeable battery, by battery size (see MeasurementData.sumTotalWeight). */
  public static final Hashtable<String, Integer> WEIGHT_BY_SIZE = new Hashtable<String, Integer>();

  static {
    WEIGHT_BY_SIZE.put("AAA", Integer.valueOf(12));
    WEIGHT_BY_SIZE.put("AA", Integer.valueOf(27));
    WEIGHT_BY_SIZE.put("C", Integer.valueOf(80));
    WEIGHT_BY_SIZE.put("D", Integer.valueOf(160));
    WEIGHT_BY_SIZE.put("9V", Integer.valueOf(45));
    WEIGHT_BY_SIZE.put("14500", Integer.valueOf(20));
    WEIGHT_BY_SIZE.put("18650", Integer.valueOf(46));
    WEIGHT_BY_SIZE.put("21700", Integer.valueOf(68));
    WEIGHT_BY_SIZE.put("26650", Integer.valueOf(90));
  }

  private DbDefaults() {
  }
}
