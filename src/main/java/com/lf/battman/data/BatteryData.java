package com.lf.battman.data;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.BatteryQueries;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DbUtils;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the battery rows that the battery editor shows.
 */
public class BatteryData {

  /**
   * The editor model over BatteryQueries' QUERY_BATTERY_BAID for the ids pks, in every row state
   * (the editor filters by its mode); every row when pks is null or empty. Null when an id is not
   * a number.
   */
  public static EditorModel load(String[] pks, Connector conn) {
    String sql = AppContext.getSql(BatteryQueries.class, "QUERY_BATTERY_BAID", conn, true);
    return model(conn, sql, "BAID", "%baids%", pks, null, new String[]{"BAID"});
  }

  /**
   * Puts all row states and the numeric ids into sql (an " and ID in (%ids%)" clause is dropped
   * when ids is null or empty) and builds the model over columns (null: all) without
   * hiddenColumns. Null (logged) when an id is not a number.
   */
  public static EditorModel model(Connector conn, String sql, String idColumn, String placeholder, String[] ids,
                                  String[] columns, String[] hiddenColumns) {
    try {
      sql = sql.replace("%rowstates%", DbUtils.rowStates(7));
      if(ids == null || ids.length == 0) {
        sql = sql.replace(" and " + idColumn + " in (" + placeholder + ")", "");
      }
      else {
        String[] numbers = new String[ids.length];
        for(int i = 0; i < ids.length; i++) {
          numbers[i] = String.valueOf(Long.parseLong(ids[i].trim()));
        }
        sql = sql.replace(placeholder, String.join(",", numbers));
      }
      return new EditorModel(conn, sql, columns, hiddenColumns);
    }
    catch(Exception ex) {
      AppContext.logException(ex);
      return null;
    }
  }
}
