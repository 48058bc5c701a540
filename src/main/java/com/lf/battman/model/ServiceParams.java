package com.lf.battman.model;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.SysConfigDao;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the service configuration rows that the service configuration editor shows.
 */
public class ServiceParams {

  /**
   * The editor model over SysConfigDao's QUERY_SYSCONFIG_PKS for the keys pks; every row
   * (QUERY_SYSCONFIG_ALL_FULL, all row states) when pks is null or empty.
   */
  public static EditorModel create(ServiceConfigKey[] pks, DatabaseConnection conn) {
    String sql;
    if (pks == null || pks.length == 0) {
      sql = conn.resolveSql(AppContext.getSql(SysConfigDao.class, "QUERY_SYSCONFIG_ALL_FULL", conn, true), "SYSCONFIG")
          .replace("%rowstates%", DbUtils.rowStates(7));
    } else {
      sql = AppContext.getSql(SysConfigDao.class, "QUERY_SYSCONFIG_PKS", conn, true)
          .replace("%pks%", SysConfigDao.buildKeyWhereClause(pks));
    }
    return new EditorModel(conn, sql, null, null);
  }
}
