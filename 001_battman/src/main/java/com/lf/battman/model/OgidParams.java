package com.lf.battman.model;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.OrganizationDao;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;
import com.lf.commons.gui.editor.EditorModel;

/**
 * Loads the organization rows that the organization editor shows.
 */
public class OgidParams {

  /**
   * The editor model over OrganizationDao's QUERY_ORGANIZATION_OGID for the ids ogids, in every
   * row state; every organization when ogids is null or empty. Null when an id is not a number.
   */
  public static EditorModel create(String[] ogids, DatabaseConnection conn) {
    String sql = AppContext.getSql(OrganizationDao.class, "QUERY_ORGANIZATION_OGID", conn, true);
    return model(conn, sql, "OGID", "%ogids%", ogids, null, new String[] { "OGID" });
  }

  /**
   * Puts all row states and the numeric ids into sql (its " and ID in (%ids%)" clause is dropped
   * when ids is null or empty) and builds the model.
   */
  static EditorModel model(Connector conn, String sql, String idColumn, String placeholder, String[] ids,
                           String[] columns, String[] hiddenColumns) {
    try {
      sql = sql.replace("%rowstates%", DbUtils.rowStates(7));
      if (ids == null || ids.length == 0) {
        sql = sql.replace(" and " + idColumn + " in (" + placeholder + ")", "");
      } else {
        String[] numbers = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
          numbers[i] = String.valueOf(Long.parseLong(ids[i].trim()));
        }
        sql = sql.replace(placeholder, String.join(",", numbers));
      }
      return new EditorModel(conn, sql, columns, hiddenColumns);
    } catch (Exception ex) {
      AppContext.logException(ex);
      return null;
    }
  }
}
