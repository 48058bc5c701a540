package com.lf.battman.model;

import com.lf.battman.core.AppContext;
import com.lf.battman.data.BatteryData;
import com.lf.battman.db.battery.OrganizationDao;
import com.lf.commons.db.DatabaseConnection;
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
    return BatteryData.model(conn, sql, "OGID", "%ogids%", ogids, null, new String[] { "OGID" });
  }
}
