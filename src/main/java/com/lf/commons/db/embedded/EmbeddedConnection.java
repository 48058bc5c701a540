package com.lf.commons.db.embedded;

import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseType;

import java.util.Properties;

/**
 * Embedded Derby database PARAM_DB_NAME in the directory of the system property
 * derby.system.home. With PARAM_DB_ENCRYPTION true the database is booted with
 * PARAM_DB_ENCRYPTION_KEY as boot password.
 */
public class EmbeddedConnection extends DatabaseConnection {

  public static final String PARAM_DB_ENCRYPTION = "PARAM_DB_ENCRYPTION";
  public static final String PARAM_DB_ENCRYPTION_ALGORITHM = "PARAM_DB_ENCRYPTION_ALGORITHM";
  public static final String PARAM_DB_ENCRYPTION_KEY = "PARAM_DB_ENCRYPTION_KEY";

  public EmbeddedConnection(Properties props, AbstractDatabaseManager manager) {
    super(props, manager);
  }

  public static EmbeddedConnection create() {
    return new EmbeddedConnection(new Properties(), null);
  }

  /**
   * The properties of an embedded database: name, user and password, whether it is encrypted,
   * the encryption algorithm (e.g. DES/CBC/NoPadding) and the encryption key.
   */
  public static Properties createProperties(String name, String user, String password,
      boolean encrypted, String algorithm, String key) {
    Properties p = new Properties();
    p.setProperty(PARAM_DB_NAME, name);
    p.setProperty(PARAM_DB_USER, user);
    p.setProperty(PARAM_DB_USER_PWD, password);
    p.setProperty(PARAM_DB_ENCRYPTION, String.valueOf(encrypted));
    p.setProperty(PARAM_DB_ENCRYPTION_ALGORITHM, algorithm);
    p.setProperty(PARAM_DB_ENCRYPTION_KEY, key);
    return p;
  }

  @Override
  public String getConnectionUrl() {
    return "jdbc:derby:" + getProperty(PARAM_DB_NAME, "");
  }

  @Override
  public String getDatabaseType() {
    return DatabaseType.DERBY.id;
  }

  /** User and password, plus the boot password of an encrypted database. */
  @Override
  public Properties getConnectionProperties() {
    Properties p = super.getConnectionProperties();
    String key = getProperty(PARAM_DB_ENCRYPTION_KEY, null);
    if (Boolean.parseBoolean(getProperty(PARAM_DB_ENCRYPTION, "false")) && key != null)
      p.setProperty("bootPassword", key);
    return p;
  }
}
