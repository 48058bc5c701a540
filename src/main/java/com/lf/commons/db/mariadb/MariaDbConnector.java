package com.lf.commons.db.mariadb;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.mysql.MySqlConnector;

import java.util.Properties;

/**
 * MariaDB server through MariaDB Connector/J. Everything but the URL is inherited from
 * MySqlConnector, including getDatabaseType() = "mysql", so MariaDB uses the MySQL update script
 * and SQL overrides.
 */
public class MariaDbConnector extends MySqlConnector {

  public MariaDbConnector(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static MariaDbConnector create() {
    return new MariaDbConnector(new Properties(), null);
  }

  @Override
  public String getConnectionUrl() {
    return "jdbc:mariadb://" + getProperty(PARAM_DB_HOST, "localhost") + ":"
        + getProperty(PARAM_DB_PORT, DEFAULT_PORT) + "/" + getProperty(PARAM_DB_NAME, "");
  }
}
