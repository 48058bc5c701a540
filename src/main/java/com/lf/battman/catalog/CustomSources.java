package com.lf.battman.catalog;

/**
 * The device types whose measurements are read from files. Devices are not driven by this
 * program, so this is a plain list.
 */
public class CustomSources {

  private static final String[] NAMES = { "Custom (CSV file)" };

  /**
   * The device type names. error asks for a failed lookup to be reported; a plain list cannot
   * fail, so it changes nothing here.
   */
  public static String[] getNames(boolean error) {
    return NAMES.clone();
  }
}
