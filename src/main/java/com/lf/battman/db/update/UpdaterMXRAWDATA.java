package com.lf.battman.db.update;

import com.lf.commons.db.TableRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Completes an MXRAWDATA insert row (MeasurementData.createMxRawDataInsert) before
 * TableRow.insert inserts it: MRID is the table's identity column, so nothing is added, and the
 * optional columns the row leaves unset (device, bay) stay unset.
 */
public class UpdaterMXRAWDATA implements TableRow.Updater {

  public void update(TableRow row, ResultSet rs) throws SQLException {
  }
}
