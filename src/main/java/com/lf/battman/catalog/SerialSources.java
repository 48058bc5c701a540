package com.lf.battman.catalog;

/**
 * The device types attached through a serial port (RS-232). Devices are not driven by this
 * program, so this is a plain list.
 */
public class SerialSources {

  private static final String[] NAMES = { "Charge Manager 2010 (RS-232)" };

  /**
   * The device type names. error asks for a failed lookup to be reported; a plain list cannot
   * fail, so it changes nothing here.
   */
  public static String[] getNames(boolean error) {
    return NAMES.clone();
  }
}
