package com.lf.commons.db.update;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.audit.DeleteAuditor;
import com.lf.commons.db.audit.InsertAuditor;
import com.lf.commons.db.audit.UpdateAuditor;
import com.lf.commons.docking.windows.UpdateLogWindow;
import com.lf.commons.task.Task;
import com.lf.commons.ui.Icons;

/**
 * Brings a schema up to the last version of an update script.
 *
 * Tables written, all in the system schema (column names are the given prefix + suffix):
 * <ul>
 * <li>properties table (SPKEY, SPVALUE): the row SPKEY='SCHEMA_VERSION' holds the version;</li>
 * <li>log table, one row per version run: ID, VERSION, START, END, STATUS ('S' done, 'E' failed);
 * </li>
 * <li>log entry table, one row per statement: ID, ULID (the log row), VERSION, SQL, STATUS ('S'
 * done, 'E' failed), MESSAGE (the error).</li>
 * </ul>
 * A version's log rows are written after it ran, since the first version creates these tables.
 */
public final class DatabaseUpdater {

  /** Longest statement text and message stored in the log. */
  public static final int MAX_SQL = 4000;
  public static final int MAX_MESSAGE = 1000;

  private static final Pattern CREATE_SCHEMA =
      Pattern.compile("^\\s*CREATE\\s+SCHEMA\\s+\"?(\\w+)\"?\\s*$", Pattern.CASE_INSENSITIVE);

  private DatabaseUpdater() {
  }

  /**
   * A task that runs, on the connection's own connection, every version of update above the
   * schema version in props. The names of schemaNames in a statement are replaced by their names
   * on this server, and a CREATE SCHEMA of one of them that exists is skipped. The first failing
   * statement ends the update (the task fails). Each version sets the version in propsTable and
   * writes logTable/entryTable rows (columns prefixed logPrefix/entryPrefix) in systemSchema; the
   * insert auditor is called for each inserted row and the update auditor for the version change.
   * owner, includes, excludes, versionInfo, stopOnError (always stop) and deleteAuditor are not
   * used (no rows are deleted). Lines go to logWindow when it is given.
   */
  public static Task createBackgroundTask(Object owner, String helpId,
      final DatabaseConnection conn, final SchemaProps props, final DatabaseUpdate update,
      final String[] includes, final String[] excludes, Object versionInfo,
      final String propsTable, final UpdateLogWindow logWindow, final String[] schemaNames,
      final boolean stopOnError, final InsertAuditor insertAuditor, final String logTable,
      final String entryTable, final String logPrefix, final String entryPrefix,
      final String systemSchema, DeleteAuditor deleteAuditor, final UpdateAuditor updateAuditor) {

    Task.Job job = task -> {
      Connection c = conn.getConnection();
      String schema = conn.getSchemaName(systemSchema);
      int current = parseVersion(props.getSchemaVersion());
      append(logWindow, "Schema version " + current + ", script version "
          + update.getLastVersion() + " (" + conn.displayName(conn.getConnectionUrl()) + ")");

      for (int v : update.getVersions()) {
        if (v <= current) {
          continue;
        }
        if (task.isCancelled()) {
          return false;
        }
        task.setMessage("Updating to version " + v);
        append(logWindow, "Version " + v);
        Timestamp start = new Timestamp(System.currentTimeMillis());
        List<String[]> entries = new ArrayList<String[]>();
        boolean failed = false;

        for (String s : update.getStatements(v)) {
          String sql = mapSchemas(conn, s, schemaNames);
          Matcher m = CREATE_SCHEMA.matcher(sql);
          if (m.matches() && isKnown(m.group(1), conn, schemaNames)
              && schemaExists(c, m.group(1))) {
            append(logWindow, "  exists: " + sql);
            continue;
          }
          try (Statement st = c.createStatement()) {
            st.execute(sql);
            entries.add(new String[] {sql, "S", null});
            append(logWindow, "  " + sql);
          } catch (SQLException e) {
            failed = true;
            entries.add(new String[] {sql, "E", e.getMessage()});
            append(logWindow, "  FAILED: " + sql);
            append(logWindow, "  " + e.getMessage());
            break;
          }
        }
        boolean done = !failed;
        if (!c.getAutoCommit()) {
          if (done) {
            c.commit();
          } else {
            c.rollback();
          }
        }

        Timestamp end = new Timestamp(System.currentTimeMillis());
        try {
          if (done) {
            setVersion(conn, c, schema + "." + propsTable, propsTable, props, v, insertAuditor,
                updateAuditor);
          }
          writeLog(conn, c, schema, logTable, entryTable, logPrefix, entryPrefix, v, start, end,
              done, entries, insertAuditor);
          if (!c.getAutoCommit()) {
            c.commit();
          }
        } catch (SQLException e) {
          append(logWindow, "  Update log not written: " + e.getMessage());
          if (!c.getAutoCommit()) {
            c.rollback();
          }
          if (done) {
            // The version cannot be recorded: stop here
            return false;
          }
        }
        if (!done) {
          append(logWindow, "Update to version " + v + " failed");
          return false;
        }
        current = v;
      }
      append(logWindow, "Schema is at version " + current);
      return true;
    };
    return new Task("Database update", Icons.load(Icons.defaultIconId), helpId, job);
  }

  private static int parseVersion(String v) {
    if (v == null) {
      return 0;
    }
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static void append(UpdateLogWindow w, String line) {
    if (w != null) {
      w.append(line);
    }
  }

  /** Replaces each schema name (as a whole word) by its name on this server. */
  private static String mapSchemas(DatabaseConnection conn, String sql, String[] schemaNames) {
    if (schemaNames != null) {
      for (String name : schemaNames) {
        String mapped = conn.getSchemaName(name);
        if (!mapped.equals(name)) {
          sql = sql.replaceAll("\\b" + Pattern.quote(name) + "\\b", Matcher.quoteReplacement(mapped));
        }
      }
    }
    return sql;
  }

  private static boolean isKnown(String schema, DatabaseConnection conn, String[] schemaNames) {
    if (schemaNames != null) {
      for (String name : schemaNames) {
        if (conn.getSchemaName(name).equalsIgnoreCase(schema)) {
          return true;
        }
      }
    }
    return false;
  }

  /** True when the server has the schema (or, as in MySQL, the catalog) already. */
  private static boolean schemaExists(Connection c, String schema) throws SQLException {
    DatabaseMetaData md = c.getMetaData();
    try (ResultSet rs = md.getSchemas()) {
      while (rs.next()) {
        if (schema.equalsIgnoreCase(rs.getString(1))) {
          return true;
        }
      }
    }
    try (ResultSet rs = md.getCatalogs()) {
      while (rs.next()) {
        if (schema.equalsIgnoreCase(rs.getString(1))) {
          return true;
        }
      }
    }
    return false;
  }

  private static void setVersion(DatabaseConnection conn, Connection c, String table,
      String tableName, SchemaProps props, int v, InsertAuditor insertAuditor,
      UpdateAuditor updateAuditor) throws SQLException {
    String old = props.getSchemaVersion();
    String value = String.valueOf(v);
    int n;
    try (PreparedStatement ps =
        c.prepareStatement("update " + table + " set SPVALUE = ? where SPKEY = ?")) {
      ps.setString(1, value);
      ps.setString(2, SchemaProps.SCHEMA_VERSION);
      n = ps.executeUpdate();
    }
    if (n == 0) {
      try (PreparedStatement ps =
          c.prepareStatement("insert into " + table + " (SPKEY, SPVALUE) values (?, ?)")) {
        ps.setString(1, SchemaProps.SCHEMA_VERSION);
        ps.setString(2, value);
        ps.executeUpdate();
      }
    }
    props.setProperty(SchemaProps.SCHEMA_VERSION, value);
    DataRecord after = propRecord(conn, value);
    if (n == 0 && insertAuditor != null) {
      insertAuditor.logInsert(conn, tableName, after, null);
    } else if (n > 0 && updateAuditor != null) {
      updateAuditor.logUpdate(conn, tableName, propRecord(conn, old), after, null);
    }
  }

  private static DataRecord propRecord(DatabaseConnection conn, String value) {
    DataRecord r = new DataRecord(conn);
    r.setValue("SPKEY", SchemaProps.SCHEMA_VERSION);
    r.setValue("SPVALUE", value);
    return r;
  }

  private static void writeLog(DatabaseConnection conn, Connection c, String schema,
      String logTable, String entryTable, String logPrefix, String entryPrefix, int v, Timestamp start,
      Timestamp end, boolean done, List<String[]> entries, InsertAuditor auditor)
      throws SQLException {
    String lt = schema + "." + logTable;
    int logId = DbUtils.nextId(c, lt, logPrefix + "ID");
    DataRecord r = new DataRecord(conn);
    r.setValue(logPrefix + "ID", Integer.valueOf(logId));
    r.setValue(logPrefix + "VERSION", Integer.valueOf(v));
    r.setValue(logPrefix + "START", start);
    r.setValue(logPrefix + "END", end);
    r.setValue(logPrefix + "STATUS", done ? "S" : "E");
    insert(c, lt, r);
    if (auditor != null) {
      auditor.logInsert(conn, logTable, r, Integer.valueOf(logId));
    }

    String et = schema + "." + entryTable;
    int id = DbUtils.nextId(c, et, entryPrefix + "ID");
    for (String[] e : entries) {
      DataRecord er = new DataRecord(conn);
      er.setValue(entryPrefix + "ID", Integer.valueOf(id));
      er.setValue(entryPrefix + "ULID", Integer.valueOf(logId));
      er.setValue(entryPrefix + "VERSION", Integer.valueOf(v));
      er.setValue(entryPrefix + "SQL", cut(e[0], MAX_SQL));
      er.setValue(entryPrefix + "STATUS", e[1]);
      er.setValue(entryPrefix + "MESSAGE", cut(e[2], MAX_MESSAGE));
      insert(c, et, er);
      if (auditor != null) {
        auditor.logInsert(conn, entryTable, er, Integer.valueOf(id));
      }
      id++;
    }
  }

  private static String cut(String s, int max) {
    return (s != null && s.length() > max) ? s.substring(0, max) : s;
  }

  /** Inserts the record's columns into table. */
  private static void insert(Connection c, String table, DataRecord r) throws SQLException {
    String[] cols = r.getColumnNames();
    StringBuilder names = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (int i = 0; i < cols.length; i++) {
      names.append(i > 0 ? ", " : "").append(cols[i]);
      marks.append(i > 0 ? ", ?" : "?");
    }
    String sql = "insert into " + table + " (" + names + ") values (" + marks + ")";
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < cols.length; i++) {
        Object value = r.getValue(cols[i], Object.class, null);
        if (value == null) {
          ps.setNull(i + 1, Types.VARCHAR);
        } else {
          ps.setObject(i + 1, value);
        }
      }
      ps.executeUpdate();
    }
  }
}
