package com.lf.battman.data;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.LocationDao;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the location rows that the location editor shows.
 */
public class LoidResolver {

  /**
   * The editor model over LocationDao's QUERY_LOCATION_LOID for the ids loids, in every row state;
   * every location when loids is null or empty. Null when an id is not a number.
   */
  public static EditorModel resolve(String[] loids, DatabaseConnection conn) {
    String sql = AppContext.getSql(LocationDao.class, "QUERY_LOCATION_LOID", conn, true);
    return BatteryData.model(conn, sql, "LOID", "%loids%", loids, null, new String[]{"LOID"});
  }
}
