package com.lf.commons.db.changelog;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DbUtils;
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
      s = AuditRecords.wrapBlob((byte[]) value);
    } else if (value instanceof char[]) {
      s = new String((char[]) value);
    } else {
      s = String.valueOf(value);
    }
    return s.length() > MAX_VALUE ? s.substring(0, MAX_VALUE) : s;
  }

  /**
   * The entry for the row the result set is on (also its insert row): the columns that can be
   * read, as log values, and the given changes (column, log value). The columns of the changes are
   * not read: Derby lets a BLOB column be read only once per row.
   */
  public static DataRecord createEntry(ResultSet rs, Connector connector,
      List<? extends Pair<String, String>> changes) throws SQLException {
    Set<String> given = new HashSet<String>();
    if (changes != null) {
      for (Pair<String, String> p : changes) {
        given.add(p.getKey().toUpperCase(Locale.ROOT));
      }
    }
    DataRecord entry = new DataRecord(connector);
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      if (given.contains(md.getColumnLabel(i).toUpperCase(Locale.ROOT))) {
        continue;
      }
      try {
        entry.setValue(md.getColumnLabel(i), toLogValue(DbUtils.getObject(rs, i)));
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
