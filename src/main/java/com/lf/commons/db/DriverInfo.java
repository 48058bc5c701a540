package com.lf.commons.db;

import javax.swing.ImageIcon;

/** Name of a JDBC driver, recognized by the package of its classes. */
public class DriverInfo {

  private final String packagePrefix;
  private final String name;

  public DriverInfo(String packagePrefix, String name) {
    this.packagePrefix = packagePrefix;
    this.name = name;
  }

  public String getPackagePrefix() {
    return this.packagePrefix;
  }

  public String getName() {
    return this.name;
  }

  /** Null: no driver has an icon of its own, so ConnectionDef shows its default icon. */
  public ImageIcon getIcon() {
    return null;
  }
}
