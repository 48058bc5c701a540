package com.lf.battman.catalog;

/**
 * The device types attached through USB. Devices are not driven by this
 * program, so this is a plain list.
 */
public class UsbSources {

  private static final String[] NAMES = { "SkyRC MC3000 (USB)" };

  /**
   * The device type names. error asks for a failed lookup to be reported; a plain list cannot
   * fail, so it changes nothing here.
   */
  public static String[] getNames(boolean error) {
    return NAMES.clone();
  }
}
