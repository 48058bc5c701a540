package com.lf.commons.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row to insert into a table. The SQL selects an updatable (usually empty) result set with the
 * table's columns; insert() fills its insert row with the values, lets the updater complete it
 * (e.g. with a generated key) and inserts it through a pooled connection of the connector.
 */
public class TableRow {

  /** Completes the insert row before it is inserted. */
  public interface Updater {
    void update(TableRow row, ResultSet rs) throws SQLException;
  }

  private Connector connector;
  private String table;
  private String sql;
  private Updater updater;
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  public void setConnector(Connector connector) {
    this.connector = connector;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public void setUpdater(Updater updater) {
    this.updater = updater;
  }

  public void setValue(String column, Object value) {
    this.values.put(column, value);
  }

  public void insert() throws SQLException {
    Connection c = this.connector.acquireConnection(this.connector.getDefaultPool());
    if (c == null)
      throw new SQLException("No connection for table " + this.table);
    ResultSet rs = null;
    try {
      rs = DbUtils.executeQuery(c, this.sql, ResultSet.CONCUR_UPDATABLE);
      rs.moveToInsertRow();
      for (Map.Entry<String, Object> e : this.values.entrySet()) {
        if (e.getValue() == null)
          rs.updateNull(e.getKey());
        else if (e.getValue() instanceof byte[])
          this.connector.writeBlob(rs, e.getKey(), (byte[]) e.getValue());
        else
          rs.updateObject(e.getKey(), e.getValue());
      }
      if (this.updater != null)
        this.updater.update(this, rs);
      rs.insertRow();
    } finally {
      DbUtils.close(rs);
      this.connector.releaseConnection(c, this.connector.getDefaultPool());
    }
  }
}
