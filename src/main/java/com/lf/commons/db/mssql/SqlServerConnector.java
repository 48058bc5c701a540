/*
 * Builds the JDBC URL and type id for SQL Server from the connection properties, with localhost,
 * port 1433 and an empty name as defaults.
 */
package com.lf.commons.db.mssql;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseType;

import java.util.Properties;

/** Microsoft SQL Server (licensed; no driver is shipped). */
public class SqlServerConnector extends DatabaseConnection {

  public static final String DEFAULT_PORT = "1433";

  public SqlServerConnector(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static SqlServerConnector create() {
    return new SqlServerConnector(new Properties(), null);
  }

  @Override
  public String getConnectionUrl() {
    return "jdbc:sqlserver://" + getProperty(PARAM_DB_HOST, "localhost") + ":" + getProperty(PARAM_DB_PORT, DEFAULT_PORT)
        + ";databaseName=" + getProperty(PARAM_DB_NAME, "");
  }

  @Override
  public String getDatabaseType() {
    return DatabaseType.SQLSERVER.id;
  }
}
