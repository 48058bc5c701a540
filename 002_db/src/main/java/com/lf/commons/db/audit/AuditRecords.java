package com.lf.commons.db.audit;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.lf.commons.db.Connector;
import com.lf.commons.db.DataRecord;

/** Copies of rows for the change log. */
public final class AuditRecords {

  private AuditRecords() {
  }

  /** What binary data is logged as: its length and hash; null for null. */
  public static String wrapBlob(byte[] data) {
    if (data == null) {
      return null;
    }
    return "BLOB[" + data.length + " bytes, hash " + Integer.toHexString(Arrays.hashCode(data))
        + "]";
  }

  /**
   * A copy of the current row of rs: every column, binary ones as wrapBlob, except the columns of
   * the template (a list of (column, value) pairs), which take the template's values.
   */
  public static DataRecord snapshot(ResultSet rs, Connector connector, List template)
      throws SQLException {
    Set<String> given = new HashSet<String>();
    if (template != null) {
      for (Object o : template) {
        given.add(String.valueOf(((Map.Entry) o).getKey()).toUpperCase(Locale.ROOT));
      }
    }
    DataRecord rec = new DataRecord(connector);
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      String name = md.getColumnLabel(i);
      if (given.contains(name.toUpperCase(Locale.ROOT))) {
        continue;
      }
      switch (md.getColumnType(i)) {
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
          rec.setValue(name, wrapBlob(rs.getBytes(i)));
          break;
        case Types.CLOB:
        case Types.NCLOB:
          rec.setValue(name, rs.getString(i));
          break;
        default:
          Object v = rs.getObject(i);
          rec.setValue(name, v instanceof Blob ? wrapBlob(rs.getBytes(i)) : v);
      }
    }
    if (template != null) {
      for (Object o : template) {
        Map.Entry e = (Map.Entry) o;
        rec.setValue(String.valueOf(e.getKey()), e.getValue());
      }
    }
    return rec;
  }
}
