package com.lf.battman.data;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.DeviceQueries;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the device rows that the device editor shows.
 */
public class DeviceLoader {

  /**
   * The editor model over DeviceQueries' QUERY_DEVICE_DVID for the ids dvids, in every row state
   * (the editor filters by its mode); every device when dvids is null or empty. Null when an id is
   * not a number.
   */
  public static EditorModel loadDevices(String[] dvids, DatabaseConnection conn) {
    String sql = AppContext.getSql(DeviceQueries.class, "QUERY_DEVICE_DVID", conn, true);
    return BatteryData.model(conn, sql, "DVID", "%dvids%", dvids, null, new String[]{"DVID"});
  }
}
