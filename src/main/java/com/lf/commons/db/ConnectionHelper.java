package com.lf.commons.db;

import com.lf.commons.core.Logger;

import java.sql.Connection;

/** Helpers for JDBC connections. */
public class ConnectionHelper {

  private static final DriverInfo[] DRIVERS = {
      new DriverInfo("org.apache.derby.", "Apache Derby"),
      new DriverInfo("org.mariadb.", "MariaDB"),
      new DriverInfo("com.mysql.", "MySQL"),
      new DriverInfo("org.postgresql.", "PostgreSQL"),
      new DriverInfo("oracle.", "Oracle"),
      new DriverInfo("com.microsoft.sqlserver.", "SQL Server")};

  private ConnectionHelper() {
  }

  /**
   * Closes the connection (null is ignored) and marks its registry entry closed. Errors are
   * logged; returns false then.
   */
  public static boolean closeConnection(Connection conn) {
    if (conn == null)
      return true;
    boolean ok = true;
    try {
      conn.close();
    } catch (Exception ex) {
      ok = false;
      Logger.logException(ex);
    }
    ConnectionDef def = ConnectionRegistry.find(conn);
    if (def != null)
      def.setOpen(false);
    return ok;
  }

  /** The driver description for the connection's JDBC driver, found by its class. */
  public static DriverInfo forConnection(Connection conn) {
    String cls = conn.getClass().getName();
    for (DriverInfo info : DRIVERS) {
      if (cls.startsWith(info.getPackagePrefix()))
        return info;
    }
    return new DriverInfo(cls, conn.getClass().getSimpleName());
  }
}
