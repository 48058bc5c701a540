package com.lf.commons.db.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.lf.commons.core.Logger;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.changelog.ChangeLogs;

/**
 * Writes the change log: table SYSCHANGELOG of the system schema, one row per changed column.
 * Its columns are named by a prefix (the callers use "CH"): ID (integer, highest + 1), TABLE (the
 * changed table), ROWID (the changed row's id, may be null), TYPE ('I' insert, 'U' update, 'D'
 * delete), USER, TIME, COLUMN, OLDVALUE, NEWVALUE (values as ChangeLogs.toLogValue gives them).
 */
public final class AuditTrail {

  /** The change-log table (in the system schema). */
  public static final String TABLE = "SYSCHANGELOG";

  private AuditTrail() {
  }

  public static boolean logInsert(DatabaseConnection conn, String table, DataRecord row,
      Integer id, String prefix) {
    return write(conn, table, "I", null, row, id, prefix);
  }

  public static boolean logUpdate(DatabaseConnection conn, String table, DataRecord oldRow,
      DataRecord newRow, Integer id, String prefix) {
    return write(conn, table, "U", oldRow, newRow, id, prefix);
  }

  public static boolean logDelete(DatabaseConnection conn, String table, DataRecord row,
      Integer id, String prefix) {
    return write(conn, table, "D", row, null, id, prefix);
  }

  /**
   * Writes a row for each column whose logged value differs between before and after (for
   * inserts and deletes: each column that is not null), or one row without column if there is
   * none.
   */
  private static boolean write(DatabaseConnection conn, String table, String type,
      DataRecord before, DataRecord after, Integer rowId, String p) {
    Connection c = conn.getConnection();
    if (c == null) {
      return false;
    }
    Set<String> columns = new LinkedHashSet<String>();
    if (before != null) {
      columns.addAll(java.util.Arrays.asList(before.getColumnNames()));
    }
    if (after != null) {
      columns.addAll(java.util.Arrays.asList(after.getColumnNames()));
    }
    String user = conn.getManager() != null ? conn.getManager().getUserName(conn)
        : conn.getUserName();
    Timestamp now = new Timestamp(System.currentTimeMillis());
    String sql = conn.resolveSql("insert into %" + TABLE + "% (" + p + "ID, " + p + "TABLE, " + p
        + "ROWID, " + p + "TYPE, " + p + "USER, " + p + "TIME, " + p + "COLUMN, " + p
        + "OLDVALUE, " + p + "NEWVALUE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", TABLE);
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      int next = DbUtils.nextId(c, conn.resolveSql("%" + TABLE + "%", TABLE), p + "ID");
      boolean any = false;
      for (String col : columns) {
        String oldValue = value(before, col);
        String newValue = value(after, col);
        if (Objects.equals(oldValue, newValue)) {
          continue;
        }
        add(ps, next++, table, rowId, type, user, now, col, oldValue, newValue);
        any = true;
      }
      if (!any) {
        add(ps, next, table, rowId, type, user, now, null, null, null);
      }
      ps.executeBatch();
      return true;
    } catch (SQLException e) {
      Logger.logException(e);
      return false;
    }
  }

  private static String value(DataRecord r, String col) {
    return r != null ? ChangeLogs.toLogValue(r.getValue(col, Object.class, null)) : null;
  }

  private static void add(PreparedStatement ps, int id, String table, Integer rowId, String type,
      String user, Timestamp time, String col, String oldValue, String newValue)
      throws SQLException {
    ps.setInt(1, id);
    ps.setString(2, table);
    if (rowId != null) {
      ps.setInt(3, rowId.intValue());
    } else {
      ps.setNull(3, Types.INTEGER);
    }
    ps.setString(4, type);
    ps.setString(5, user);
    ps.setTimestamp(6, time);
    ps.setString(7, col);
    ps.setString(8, oldValue);
    ps.setString(9, newValue);
    ps.addBatch();
  }
}
