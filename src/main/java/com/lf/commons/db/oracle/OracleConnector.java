/*
 * Builds the JDBC URL and type id for Oracle from the connection properties, with localhost, port
 * 1521 and an empty name as defaults.
 */
package com.lf.commons.db.oracle;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseType;

import java.util.Properties;

/** Oracle server (licensed; no driver is shipped). */
public class OracleConnector extends DatabaseConnection {

  public static final String DEFAULT_PORT = "1521";

  public OracleConnector(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static OracleConnector create() {
    return new OracleConnector(new Properties(), null);
  }

  @Override
  public String getConnectionUrl() {
    // Thin-driver //host:port/service form; host db and name orcl, with no port set, give
    // jdbc:oracle:thin:@//db:1521/orcl.
    return "jdbc:oracle:thin:@//" + getProperty(PARAM_DB_HOST, "localhost") + ":" + getProperty(PARAM_DB_PORT, DEFAULT_PORT)
        + "/" + getProperty(PARAM_DB_NAME, "");
  }

  @Override
  public String getDatabaseType() {
    return DatabaseType.ORACLE.id;
  }
}
