package com.lf.commons.db;

import com.lf.commons.core.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to one database server, configured by its PARAM_DB_* properties. It holds the
 * session's own connection (opened by connect) and a pool of further connections to the same URL
 * (acquireConnection/releaseConnection). Subclasses build the URL for their server.
 *
 * Table placeholders: substitute replaces each upper-case %TABLE% with SCHEMA.TABLE. A table
 * whose name starts with SYS or SEQ_ belongs to {@link #SYSTEM_SCHEMA}, every other table to
 * {@link #DATA_SCHEMA}; each schema name is then mapped through setSchemaName.
 */
public abstract class DatabaseConnection implements Connector {

  public static final String PARAM_DB_HOST = "PARAM_DB_HOST";
  public static final String PARAM_DB_PORT = "PARAM_DB_PORT";
  public static final String PARAM_DB_NAME = "PARAM_DB_NAME";
  public static final String PARAM_DB_USER = "PARAM_DB_USER";
  public static final String PARAM_DB_USER_PWD = "PARAM_DB_USER_PWD";

  public static final String SYSTEM_SCHEMA = "BATTMANSYS";
  public static final String DATA_SCHEMA = "BATTMANDATA";

  /** Checks that the session's connection still answers within the timeout (ms). */
  public interface Pinger {
    boolean ping(int timeoutMillis);
  }

  private static final Pattern TABLE_PLACEHOLDER = Pattern.compile("%([A-Z][A-Z0-9_]*)%");

  protected Properties properties;
  protected AbstractDatabaseManager manager;
  protected Connection connection;
  protected String connectedUrl;
  protected boolean authenticated;
  protected DatabaseSession session;
  protected ConnectionPool pool;
  protected final Map<String, String> schemaNames = new HashMap<String, String>();

  public DatabaseConnection(Properties props, AbstractDatabaseManager manager) {
    this.properties = (props != null) ? props : new Properties();
    this.manager = manager;
  }

  /** The JDBC URL built from the properties. */
  public abstract String getConnectionUrl();

  /** The name used for this server's resources (update script, SQL overrides). */
  public abstract String getDatabaseType();

  /** Properties given to the driver: user and password when set. */
  public Properties getConnectionProperties() {
    Properties p = new Properties();
    if (getUserName() != null)
      p.setProperty("user", getUserName());
    if (getPassword() != null)
      p.setProperty("password", getPassword());
    return p;
  }

  protected String getProperty(String key, String def) {
    String s = this.properties.getProperty(key);
    return (s == null || s.isEmpty()) ? def : s;
  }

  /**
   * Opens the session's connection. Returns 0 when connected, 2 when the server asks for (other)
   * credentials, 1 on any other failure.
   */
  public int connect(String url) {
    if (this.connection != null)
      ConnectionHelper.closeConnection(this.connection);
    this.connection = null;
    this.authenticated = false;
    try {
      this.connection = openConnection(url);
      this.connectedUrl = url;
      this.authenticated = true;
      return 0;
    } catch (SQLException ex) {
      Logger.log(Level.WARNING, "Connect failed for " + displayName(url) + ": " + ex.getMessage()
          + " (" + ex.getSQLState() + ")");
      return isCredentialsError(ex) ? 2 : 1;
    }
  }

  /** SQLState class 28 (invalid authorization) or 08004 (rejected, e.g. Derby authentication). */
  protected boolean isCredentialsError(SQLException ex) {
    for (SQLException e = ex; e != null; e = e.getNextException()) {
      String state = e.getSQLState();
      if (state != null && (state.startsWith("28") || state.equals("08004")))
        return true;
    }
    return false;
  }

  /** Closes the session's connection and every pooled one. */
  public boolean disconnect() {
    boolean ok = true;
    if (this.connection != null)
      ok = ConnectionHelper.closeConnection(this.connection);
    this.connection = null;
    this.connectedUrl = null;
    this.authenticated = false;
    if (this.pool != null)
      this.pool.closeAll();
    return ok;
  }

  public boolean isConnected() {
    try {
      return this.connection != null && !this.connection.isClosed();
    } catch (SQLException ex) {
      return false;
    }
  }

  public boolean isAuthenticated() {
    return this.authenticated && isConnected();
  }

  /** Opens a new JDBC connection and registers it in the ConnectionRegistry. */
  public Connection openConnection(String url) throws SQLException {
    return DbUtils.openConnection(url, getConnectionProperties(), null, this);
  }

  public Factory getFactory() {
    return (connector, url) -> {
      if (this.manager == null)
        return openConnection(url);
      Connection c = this.manager.getConnection(this, url);
      if (c == null)
        throw new SQLException("No connection to " + displayName(url));
      return c;
    };
  }

  public synchronized ConnectionPool getDefaultPool() {
    if (this.pool == null)
      this.pool = new ConnectionPool(this);
    return this.pool;
  }

  private String poolUrl() {
    return (this.connectedUrl != null) ? this.connectedUrl : getConnectionUrl();
  }

  public Connection acquireConnection(ConnectionPool pool) {
    return ((pool != null) ? pool : getDefaultPool()).getConnection(poolUrl());
  }

  public void releaseConnection(Connection c, ConnectionPool pool) {
    if (c != null)
      ((pool != null) ? pool : getDefaultPool()).releaseConnection(c, poolUrl());
  }

  public Connection getConnection() {
    return this.connection;
  }

  public DatabaseSession getSession() {
    return this.session;
  }

  public void setSession(DatabaseSession session) {
    this.session = session;
  }

  public AbstractDatabaseManager getManager() {
    return this.manager;
  }

  public Properties getProperties() {
    return this.properties;
  }

  public void setProperties(Properties props) {
    this.properties = (props != null) ? props : new Properties();
  }

  public String getUserName() {
    return getProperty(PARAM_DB_USER, null);
  }

  public String getPassword() {
    return getProperty(PARAM_DB_USER_PWD, null);
  }

  public void setSchemaName(String schema, String mapped) {
    this.schemaNames.put(schema, mapped);
  }

  /** The mapped name of the schema, or the schema itself when it is not mapped. */
  public String getSchemaName(String schema) {
    String s = this.schemaNames.get(schema);
    return (s == null || s.isEmpty()) ? schema : s;
  }

  /** SCHEMA.TABLE for the table (see the class comment). */
  public String qualifiedName(String table) {
    boolean sys = table.startsWith("SYS") || table.startsWith("SEQ_");
    return getSchemaName(sys ? SYSTEM_SCHEMA : DATA_SCHEMA) + "." + table;
  }

  /** Replaces every upper-case %TABLE% placeholder with its qualified table name. */
  public String substitute(String sql) {
    if (sql == null)
      return null;
    Matcher m = TABLE_PLACEHOLDER.matcher(sql);
    StringBuilder sb = new StringBuilder();
    while (m.find())
      m.appendReplacement(sb, Matcher.quoteReplacement(qualifiedName(m.group(1))));
    m.appendTail(sb);
    return sb.toString();
  }

  /** Replaces %table% for that one table. */
  public String resolveSql(String sql, String table) {
    return (sql == null) ? null : sql.replace("%" + table + "%", qualifiedName(table));
  }

  /** The URL with passwords masked. */
  public String displayName(String url) {
    if (url == null)
      return "null";
    String s = url.replaceAll("(?i)((?:password|bootPassword|pwd)=)[^;&]*", "$1*****");
    return s.replaceAll("(//[^/:@]*:)[^@/]*@", "$1*****@");
  }

  /** Creates each (mapped) schema that does not exist yet; failures are only logged. */
  public void initSchemas(String[] schemas) {
    for (String schema : schemas) {
      String name = getSchemaName(schema);
      try (ResultSet rs = this.connection.getMetaData().getSchemas(null, name)) {
        if (rs.next())
          continue;
      } catch (Exception ex) {
        // fall through and try to create it
      }
      try (Statement st = this.connection.createStatement()) {
        st.execute(createSchemaSql(name));
        Logger.log(Level.CONFIG, "Created schema " + name);
      } catch (Exception ex) {
        Logger.log(Level.WARNING, "Schema " + name + " not created: " + ex.getMessage());
      }
    }
  }

  protected String createSchemaSql(String schema) {
    return "CREATE SCHEMA " + schema;
  }

  /**
   * Takes the session's database user name from the server when none is configured (e.g. trust
   * authentication), so getUserName names the user that writes the schemas' rows.
   */
  public void initUsers(String[] schemas) {
    try {
      if (getUserName() == null && this.connection != null)
        this.properties.setProperty(PARAM_DB_USER, this.connection.getMetaData().getUserName());
    } catch (Exception ex) {
      Logger.logException(ex);
    }
  }

  public Pinger getPinger() {
    return timeoutMillis -> {
      try {
        return this.connection != null && this.connection.isValid(Math.max(1, timeoutMillis / 1000));
      } catch (SQLException ex) {
        return false;
      }
    };
  }

  public byte[] readBlob(ResultSet rs, String column) throws SQLException {
    return rs.getBytes(column);
  }

  public void writeBlob(ResultSet rs, String column, byte[] data) throws SQLException {
    if (data == null)
      rs.updateNull(column);
    else
      rs.updateBytes(column, data);
  }

  public char[] getChars(ResultSet rs, String column) throws SQLException {
    String s = rs.getString(column);
    return (s == null) ? null : s.toCharArray();
  }

  /** Inserts the insert row of an updatable result set and returns to the current row. */
  public void insertRow(ResultSet rs) throws SQLException {
    rs.insertRow();
    rs.moveToCurrentRow();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + displayName(getConnectionUrl());
  }
}
