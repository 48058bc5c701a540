package com.lf.battman.service;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.DatabaseManager;
import com.lf.battman.core.UserSession;
import com.lf.battman.db.battery.SysConfigDao;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Resets the service configuration (SYSCONFIG) of a database to the defaults.
 */
public class ServiceConfigLoader {

  /**
   * Deletes every SYSCONFIG row (each deletion goes to the change log), inserts the default
   * configuration and gives the connection's session the new configuration. Returns false when
   * not connected or on failure (logged).
   */
  public static boolean reset(DatabaseConnection conn) {
    if (!conn.isConnected()) {
      return false;
    }
    DatabaseManager dbManager = AppContext.getInstance().getDatabaseManager();
    Connection c = null;
    ResultSet rs = null;
    try {
      c = conn.acquireConnection(conn.getDefaultPool());
      rs = SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_UPDATABLE);
      if (rs == null) {
        return false;
      }
      while (rs.next()) {
        DataRecord row = DbUtils.toRecord(rs, conn);
        rs.deleteRow();
        dbManager.logDelete(conn, "SYSCONFIG", row, null);
      }
    } catch (Exception ex) {
      AppContext.logException(ex);
      return false;
    } finally {
      DbUtils.close(rs);
      conn.releaseConnection(c, conn.getDefaultPool());
    }
    boolean ok = SysConfigDao.insertServiceConfig(conn);
    if (conn.getSession() instanceof UserSession) {
      ((UserSession) conn.getSession()).setServiceConfig(SysConfigDao.loadServiceConfig(conn));
    }
    return ok;
  }
}
