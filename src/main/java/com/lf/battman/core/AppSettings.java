package com.lf.battman.core;

/**
 * Settings given on the command line as system properties: battman.service (no user interface,
 * full access) and battman.noAccessControl.
 */
public class AppSettings {

  public boolean isServiceMode() {
    return Boolean.getBoolean("battman.service");
  }

  public boolean isAccessControlDisabled() {
    return Boolean.getBoolean("battman.noAccessControl");
  }
}
