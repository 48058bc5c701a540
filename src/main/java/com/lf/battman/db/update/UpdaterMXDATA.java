package com.lf.battman.db.update;

import com.lf.commons.db.TableRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Completes an MXDATA insert row (MeasurementData.createMxDataInsert) before TableRow.insert
 * inserts it: MXID is the table's identity column, so nothing is added, and the optional columns
 * the row leaves unset (device, bay, program, status, values) stay unset.
 */
public class UpdaterMXDATA implements TableRow.Updater {

  public void update(TableRow row, ResultSet rs) throws SQLException {
  }
}
