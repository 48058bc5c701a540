package com.lf.battman.editor;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.MeasurementData;
import com.lf.commons.db.Connector;
import com.lf.commons.gui.editor.EditorModel;
import com.lf.commons.util.DelimitedList;

/**
 * The model of the measurement data editor that edits existing rows.
 */
public class SaveTask {

  /**
   * The editor model over the MXDATA rows of the series keys (MeasurementData's
   * SELECT_FOR_UPDATE_MXDATA_MXSERIES); every row when keys is null or empty.
   */
  public static EditorModel create(String[] keys, Connector conn) {
    return new EditorModel(conn, seriesSql(keys, conn), null, new String[]{"MXID"});
  }

  /** SELECT_FOR_UPDATE_MXDATA_MXSERIES with the series as quoted literals, or without its where clause. */
  static String seriesSql(String[] keys, Connector conn) {
    String sql = AppContext.getSql(MeasurementData.class, "SELECT_FOR_UPDATE_MXDATA_MXSERIES", conn, true);
    if(keys == null || keys.length == 0) {
      return sql.replace(" where MXSERIES in (%mxserieslist%)", "");
    }
    String[] quoted = new String[keys.length];
    for(int i = 0; i < keys.length; i++) {
      quoted[i] = keys[i].replace("'", "''");
    }
    return sql.replace("%mxserieslist%", new DelimitedList(",", quoted, "'", "'").toString());
  }
}
