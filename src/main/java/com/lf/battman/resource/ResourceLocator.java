package com.lf.battman.resource;

/**
 * Anchor for the program's resources in this package (sql.conf, sql_<type>.conf, the update
 * scripts <type>.xml, serviceconfig.properties).
 */
public final class ResourceLocator {

  private ResourceLocator() {
  }
}
