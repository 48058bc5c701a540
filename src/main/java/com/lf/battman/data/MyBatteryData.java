package com.lf.battman.data;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.BatteryQueries;
import com.lf.commons.db.Connector;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the my-battery rows that the my-battery editor shows.
 */
public class MyBatteryData {

  /**
   * The editor model over BatteryQueries' QUERY_MYBATTERY_MYID for the ids pks, in every row
   * state; every row when pks is null or empty. Null when an id is not a number.
   */
  public static EditorModel load(String[] pks, Connector conn) {
    String sql = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_MYID", conn, true);
    return BatteryData.model(conn, sql, "MYID", "%myids%", pks, null, new String[]{"MYID"});
  }
}
