package com.lf.commons.db;

import com.lf.commons.ui.Icons;

import javax.swing.ImageIcon;

/** Name and icon of a JDBC driver, recognized by the package of its classes. */
public class DriverInfo {

  private final String packagePrefix;
  private final String name;
  private final String iconId;
  private ImageIcon icon;

  /** iconId null means no own icon. */
  public DriverInfo(String packagePrefix, String name, String iconId) {
    this.packagePrefix = packagePrefix;
    this.name = name;
    this.iconId = iconId;
  }

  public String getPackagePrefix() {
    return this.packagePrefix;
  }

  public String getName() {
    return this.name;
  }

  /** The icon /com/lf/commons/resource/&lt;id&gt;_16.png, or null for a driver without one. */
  public synchronized ImageIcon getIcon() {
    if (this.icon == null && this.iconId != null)
      this.icon = Icons.loadIcon("/com/lf/commons/resource/" + this.iconId + "_16.png");
    return this.icon;
  }
}
