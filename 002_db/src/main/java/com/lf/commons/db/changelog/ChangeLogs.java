package com.lf.commons.db.changelog;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.audit.AuditRecords;

/** Helpers that turn rows and values into change-log entries. */
public final class ChangeLogs {

  /** Longest value text kept in the change log. */
  public static final int MAX_VALUE = 4000;

  private ChangeLogs() {
  }

  /** The text a value is logged as: null stays null, binary data is summarized. */
  public static String toLogValue(Object value) {
    if (value == null) {
      return null;
    }
    String s;
    if (value instanceof byte[]) {
      s = String.valueOf(AuditRecords.wrapBlob((byte[]) value));
    } else if (value instanceof char[]) {
      s = new String((char[]) value);
    } else {
      s = String.valueOf(value);
    }
    return s.length() > MAX_VALUE ? s.substring(0, MAX_VALUE) : s;
  }

  /**
   * The entry for the row the result set is on (also its insert row): the columns that can be
   * read, as log values, overlaid by the given changes (column, log value).
   */
  public static DataRecord createEntry(ResultSet rs, DatabaseConnection connector,
      List<? extends Pair<String, String>> changes) throws SQLException {
    DataRecord entry = new DataRecord(connector);
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      try {
        entry.setValue(md.getColumnLabel(i), toLogValue(rs.getObject(i)));
      } catch (SQLException e) {
        // A column not set on the insert row cannot be read
      }
    }
    if (changes != null) {
      for (Pair<String, String> p : changes) {
        entry.setValue(p.getKey(), p.getValue());
      }
    }
    return entry;
  }
}
