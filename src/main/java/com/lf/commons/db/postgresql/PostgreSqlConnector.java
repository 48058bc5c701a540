/*
 * Builds the JDBC URL, type id and schema-creation SQL for PostgreSQL from the connection
 * properties, with localhost, port 5432 and an empty name as defaults.
 */
package com.lf.commons.db.postgresql;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseType;

import java.util.Properties;

/** PostgreSQL server. */
public class PostgreSqlConnector extends DatabaseConnection {

  public static final String DEFAULT_PORT = "5432";

  public PostgreSqlConnector(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static PostgreSqlConnector create() {
    return new PostgreSqlConnector(new Properties(), null);
  }

  @Override
  public String getConnectionUrl() {
    return "jdbc:postgresql://" + getProperty(PARAM_DB_HOST, "localhost") + ":" + getProperty(PARAM_DB_PORT, DEFAULT_PORT)
        + "/" + getProperty(PARAM_DB_NAME, "");
  }

  @Override
  public String getDatabaseType() {
    return DatabaseType.POSTGRESQL.id;
  }

  @Override
  protected String createSchemaSql(String schema) {
    // IF NOT EXISTS makes an existing schema no error; the name goes in unquoted.
    return "CREATE SCHEMA IF NOT EXISTS " + schema;
  }
}
