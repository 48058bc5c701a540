package com.lf.commons.db;

import com.lf.commons.config.Configuration;

import java.util.List;

/**
 * The stored settings of one connection. Keys of its Configuration: VAR_CONNECTION_ID,
 * VAR_CONNECTION_TYPE (class name of the connector), VAR_CONNECTION_NAME, VAR_CONNECTION_SELECTOR,
 * VAR_CONNECTION_RETRY, VAR_CONNECTION_TIMEOUT (seconds), VAR_CONNECTION_KEEPALIVE,
 * VAR_CONNECTION_PING, VAR_CONNECTION_KEEPALIVE_INTERVAL (seconds), VAR_CONNECTION_PREFERRED, and
 * the connection parameters PARAM_DB_* (PARAM_DB_USER_PWD, the sub-configuration PARAM_DB_SCHEMAS
 * mapping each schema to its name on the server, ...), which become the connection's properties.
 */
public class ConnectionDescriptor {

  public static final String VAR_CONNECTION_ID = "VAR_CONNECTION_ID";
  public static final String VAR_CONNECTION_TYPE = "VAR_CONNECTION_TYPE";
  public static final String VAR_CONNECTION_NAME = "VAR_CONNECTION_NAME";
  public static final String VAR_CONNECTION_SELECTOR = "VAR_CONNECTION_SELECTOR";
  public static final String VAR_CONNECTION_RETRY = "VAR_CONNECTION_RETRY";
  public static final String VAR_CONNECTION_TIMEOUT = "VAR_CONNECTION_TIMEOUT";
  public static final String VAR_CONNECTION_KEEPALIVE = "VAR_CONNECTION_KEEPALIVE";
  public static final String VAR_CONNECTION_PING = "VAR_CONNECTION_PING";
  public static final String VAR_CONNECTION_KEEPALIVE_INTERVAL = "VAR_CONNECTION_KEEPALIVE_INTERVAL";
  public static final String VAR_CONNECTION_PREFERRED = "VAR_CONNECTION_PREFERRED";
  public static final String PARAM_DB_SCHEMAS = "PARAM_DB_SCHEMAS";

  /** Connector classes that need a licence. */
  private static final List<String> LICENSED_TYPES = List.of(
      "com.lf.commons.db.oracle.OracleConnector", "com.lf.commons.db.mssql.SqlServerConnector");

  private final String id;
  private final Configuration config;
  private final AbstractDatabaseManager manager;

  public ConnectionDescriptor(String id, Configuration cfg, AbstractDatabaseManager mgr) {
    this.id = id;
    this.config = cfg != null ? cfg : new Configuration();
    this.manager = mgr;
    if (id != null) {
      config.set(VAR_CONNECTION_ID, id);
    }
  }

  public String getId(String def) {
    return id != null ? id : def;
  }

  /** The class name of the connector. */
  public String getType(String def) {
    return (String) config.get(VAR_CONNECTION_TYPE, String.class, def);
  }

  public String getName(String def) {
    return (String) config.get(VAR_CONNECTION_NAME, String.class, def);
  }

  public Configuration getConfig() {
    return config;
  }

  public AbstractDatabaseManager getManager() {
    return manager;
  }

  /** The name the schema has on this server (PARAM_DB_SCHEMAS), else the schema itself. */
  public String getSchemaName(String schema) {
    Configuration schemas = (Configuration) config.get(PARAM_DB_SCHEMAS, Configuration.class, null);
    if (schemas == null) {
      return schema;
    }
    String name = (String) schemas.get(schema, String.class, null);
    return name != null && !name.isEmpty() ? name : schema;
  }

  /** True when the manager has a connector registered for the type. */
  public boolean isAvailable() {
    return manager != null && manager.getConnector(getType(null)) != null;
  }

  /** Null when the connection may be used with the licence, else the reason. */
  public String validate(Object licence, AbstractDatabaseManager mgr) {
    String type = getType(null);
    if (type == null) {
      return "No connection type";
    }
    if (mgr == null || mgr.getConnector(type) == null) {
      return "No connector for " + type;
    }
    if (licence == null && isLicensed(type)) {
      return "A licence is required for " + type;
    }
    return null;
  }

  private static boolean isLicensed(String type) {
    return LICENSED_TYPES.contains(type);
  }

  public boolean isSelectorEnabled(boolean def) {
    return config.getBoolean(VAR_CONNECTION_SELECTOR, def);
  }

  public boolean isRetryEnabled(boolean def) {
    return config.getBoolean(VAR_CONNECTION_RETRY, def);
  }

  public boolean isKeepAliveEnabled(boolean def) {
    return config.getBoolean(VAR_CONNECTION_KEEPALIVE, def);
  }

  public boolean isPingEnabled(boolean def) {
    return config.getBoolean(VAR_CONNECTION_PING, def);
  }

  /** Seconds between keep-alive runs. */
  public int getKeepAliveInterval(int def) {
    return config.getInt(VAR_CONNECTION_KEEPALIVE_INTERVAL, def);
  }

  /** Seconds to keep trying to connect. */
  public int getTimeout(int def) {
    return config.getInt(VAR_CONNECTION_TIMEOUT, def);
  }

  public void setPassword(String password) {
    config.set(DatabaseConnection.PARAM_DB_USER_PWD, password);
  }

  @Override
  public String toString() {
    return getName(getId(""));
  }
}
