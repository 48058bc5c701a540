package com.lf.commons.db;

import com.lf.commons.gui.LoginDialog;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;

import org.apache.commons.lang3.tuple.ImmutablePair;

/** Static database helpers. */
public class DbUtils {

  /** Row-state letters by flag: 1 active, 2 inactive, 4 deleted. */
  private static final char[] ROW_STATES = {'A', 'I', 'D'};

  private DbUtils() {
  }

  /**
   * Runs a query with the given concurrency (ResultSet.CONCUR_READ_ONLY or CONCUR_UPDATABLE); an
   * updatable result set scrolls, so that its row can be read again after an update. Closing the
   * result set closes the statement.
   */
  public static ResultSet executeQuery(Connection conn, String sql, int concurrency)
      throws SQLException {
    Statement st = conn.createStatement(concurrency == ResultSet.CONCUR_UPDATABLE
        ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, concurrency);
    try {
      st.closeOnCompletion();
      return st.executeQuery(sql);
    } catch (SQLException ex) {
      st.close();
      throw ex;
    }
  }

  /** The SQL list of the row states in the mask, e.g. 7 gives ('A', 'I', 'D'). */
  public static String rowStates(int mask) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ROW_STATES.length; i++) {
      if ((mask & (1 << i)) != 0) {
        if (sb.length() > 0)
          sb.append(", ");
        sb.append('\'').append(ROW_STATES[i]).append('\'');
      }
    }
    return "(" + (sb.length() > 0 ? sb : "''") + ")";
  }

  /** The flag of a row-state letter: A 1, I 2, D 4, anything else 0. */
  public static int parseRowState(String state) {
    if (state == null || state.trim().length() != 1)
      return 0;
    char c = state.trim().charAt(0);
    for (int i = 0; i < ROW_STATES.length; i++) {
      if (ROW_STATES[i] == c)
        return 1 << i;
    }
    return 0;
  }

  /** Closes the result set and its statement; null is ignored and errors are swallowed. */
  public static void close(ResultSet rs) {
    if (rs == null)
      return;
    try {
      Statement st = rs.getStatement();
      rs.close();
      if (st != null)
        st.close();
    } catch (Exception ex) {
      // nothing to do
    }
  }

  /** The highest value of the integer column in table plus one (1 for an empty table). */
  public static int nextId(Connection c, String table, String column) throws SQLException {
    try (Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select max(" + column + ") from " + table)) {
      return rs.next() ? rs.getInt(1) + 1 : 1;
    }
  }

  /**
   * The value of column i of the current row; a LocalDateTime (a DATETIME on MySQL Connector/J)
   * becomes Timestamp, as the other drivers give it.
   */
  public static Object getObject(ResultSet rs, int i) throws SQLException {
    Object v = rs.getObject(i);
    return (v instanceof LocalDateTime) ? Timestamp.valueOf((LocalDateTime) v) : v;
  }

  /** A detached copy of the current row (getObject); BLOBs become byte[], CLOBs String. */
  public static DataRecord toRecord(ResultSet rs, Connector connector) throws SQLException {
    DataRecord rec = new DataRecord(connector);
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      Object v = getObject(rs, i);
      if (v instanceof Blob)
        v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
      else if (v instanceof Clob)
        v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
      rec.setValue(md.getColumnLabel(i), v);
    }
    return rec;
  }

  /** A combo key for the current row: its connector and the value of its first column. */
  public static Object createKey(ResultSet rs, Connector connector) throws SQLException {
    return new ImmutablePair<Connector, Object>(connector, rs.getObject(1));
  }

  /**
   * The SQL of the statement named key in the class's @SqlStatements, @QueryDefinitions,
   * @Queries or @SqlQueries; null when there is none.
   */
  public static String getAnnotatedSql(Class<?> cls, String key) {
    SqlStatements statements = cls.getAnnotation(SqlStatements.class);
    if (statements != null) {
      for (SqlStatement s : statements.statements())
        if (key.equals(s.id()))
          return s.sql();
    }
    QueryDefinitions definitions = cls.getAnnotation(QueryDefinitions.class);
    if (definitions != null) {
      for (QueryDefinition q : definitions.queries())
        if (key.equals(q.key()) || key.equals(q.name()))
          return q.sql();
    }
    Queries queries = cls.getAnnotation(Queries.class);
    if (queries != null) {
      for (Query[] list : new Query[][] {queries.value(), queries.queries()})
        for (Query q : list)
          if (key.equals(q.name()))
            return q.sql();
    }
    SqlQueries sqlQueries = cls.getAnnotation(SqlQueries.class);
    if (sqlQueries != null) {
      for (SqlQuery q : sqlQueries.queries())
        if (key.equals(q.name()))
          return q.sql();
    }
    return null;
  }

  /**
   * Opens a connection through DriverManager (loading driverClass first when given) and registers
   * it in the ConnectionRegistry under the URL as the connection displays it.
   */
  public static Connection openConnection(String url, Properties props, String driverClass,
      DatabaseConnection connection) throws SQLException {
    if (driverClass != null) {
      try {
        Class.forName(driverClass);
      } catch (ClassNotFoundException ex) {
        throw new SQLException("JDBC driver not found: " + driverClass, "08001", ex);
      }
    }
    Connection c = (props != null) ? DriverManager.getConnection(url, props)
        : DriverManager.getConnection(url);
    ConnectionRegistry.register(c, (connection != null) ? connection.displayName(url) : url);
    return c;
  }

  /**
   * Creates, but does not show, the login dialog for database credentials with accept and
   * cancel buttons; msg is the subtitle.
   */
  public static LoginDialog createLoginDialog(Component owner, String title, boolean pass,
      boolean appUser, boolean anonymous, String msg, boolean saveCred, String helpText) {
    LoginDialog dlg = LoginDialog.create(owner, title, msg);
    dlg.setTitle(title);
    dlg.setHelpText(helpText);
    dlg.addAcceptButton();
    dlg.addCancelButton();
    dlg.setCloseKey(KeyEvent.VK_ESCAPE);
    return dlg;
  }

  /**
   * Writes the open sessions for DatabaseManager.loadSessions: unit:key.count and, for each session
   * i from 0, unit:key.i.connection (its descriptor id) and unit:key.i.connected.
   */
  public static void storeSessions(String unit, com.lf.commons.config.Configuration config,
      com.lf.battman.session.view.SessionManager sessions, String key) {
    String p = unit + ":" + key;
    int count = 0;
    for (DatabaseConnection conn : sessions.getSessions()) {
      ConnectionDescriptor d = conn.getManager().getDescriptor(conn);
      if (d != null) {
        config.set(p + "." + count + ".connection", d.getId(null));
        config.set(p + "." + count + ".connected", Boolean.valueOf(conn.isConnected()));
        count++;
      }
    }
    config.set(p + ".count", Integer.valueOf(count));
  }
}
