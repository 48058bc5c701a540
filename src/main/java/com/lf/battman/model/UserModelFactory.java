package com.lf.battman.model;

import com.lf.battman.core.AppContext;
import com.lf.battman.data.BatteryData;
import com.lf.battman.db.battery.SysUserDao;
import com.lf.commons.db.Connector;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the application users (SYSUSER) that the user editor shows.
 */
public class UserModelFactory {

  /**
   * The editor model over SysUserDao's QUERY_SYSUSER_USID for the ids usids, in every row state;
   * every user when usids is null or empty. Null when an id is not a number.
   */
  public static EditorModel create(String[] usids, String[] columns, String[] hiddenColumns, Connector conn) {
    String sql = AppContext.getSql(SysUserDao.class, "QUERY_SYSUSER_USID", conn, true);
    return BatteryData.model(conn, sql, "USID", "%usids%", usids, columns, hiddenColumns);
  }
}
