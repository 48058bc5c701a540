package com.lf.battman.editor;

import com.lf.battman.core.AppContext;
import com.lf.battman.db.battery.MeasurementData;
import com.lf.commons.db.Connector;
import com.lf.commons.gui.editor.EditorModel;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * The model of the measurement data editor that creates rows: it shows the MXDATA rows of the
 * series keys (none for a new series), and each row added gets the series (keys[0], or a new
 * one when keys is null or empty), the source "MAN", the device type and the creation time.
 */
public class EditTask extends EditorModel {

  private final String series;
  private final String dvType;

  private EditTask(Connector conn, String sql, String series, String dvType) {
    super(conn, sql, null, new String[]{"MXID"});
    this.series = series;
    this.dvType = dvType;
  }

  public static EditorModel create(String[] keys, Connector conn, String dvType) {
    if(keys == null || keys.length == 0) {
      String sql = AppContext.getSql(MeasurementData.class, "QUERY_INSERT_MXDATA", conn, true);
      return new EditTask(conn, sql, UUID.randomUUID().toString(), dvType);
    }
    return new EditTask(conn, SaveTask.seriesSql(keys, conn), keys[0], dvType);
  }

  @Override
  public int addRow() {
    int row = super.addRow();
    set(row, "MXSERIES", series);
    set(row, "MXSOURCE", "MAN");
    set(row, "MXDVTYPE", dvType);
    set(row, "MXCREATED", new Timestamp(System.currentTimeMillis()));
    return row;
  }

  private void set(int row, String column, Object value) {
    for(int c = 0; c < getColumnCount(); c++) {
      if(getColumnName(c).equalsIgnoreCase(column)) {
        setValueAt(value, row, c);
      }
    }
  }
}
