/*
 * Builds the JDBC URL, type id and schema-creation SQL for MySQL, where a schema is a database;
 * MariaDbConnector inherits all of it except the URL.
 */
package com.lf.commons.db.mysql;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseType;

import java.util.Properties;

/** MySQL server (MySQL Connector/J); its schemas are MySQL databases. */
public class MySqlConnector extends DatabaseConnection {

  public static final String DEFAULT_PORT = "3306";

  public MySqlConnector(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static MySqlConnector create() {
    return new MySqlConnector(new Properties(), null);
  }

  @Override
  public String getConnectionUrl() {
    return "jdbc:mysql://" + getProperty(PARAM_DB_HOST, "localhost") + ":" + getProperty(PARAM_DB_PORT, DEFAULT_PORT)
        + "/" + getProperty(PARAM_DB_NAME, "");
  }

  @Override
  public String getDatabaseType() {
    return DatabaseType.MYSQL.id;
  }

  @Override
  protected String createSchemaSql(String schema) {
    // IF NOT EXISTS makes an existing database no error; the name goes in unquoted.
    return "CREATE DATABASE IF NOT EXISTS " + schema;
  }
}
