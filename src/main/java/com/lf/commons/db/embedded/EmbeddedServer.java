package com.lf.commons.db.embedded;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import com.lf.commons.core.Logger;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseServer;

/**
 * The embedded Derby database of an EmbeddedConnection, in the directory of the system property
 * derby.system.home. start boots it, stop shuts it down.
 */
public class EmbeddedServer implements DatabaseServer {

  private EmbeddedConnection connection;
  private volatile boolean running;

  public void setConnection(EmbeddedConnection connection) {
    this.connection = connection;
  }

  public EmbeddedConnection getConnection() {
    return connection;
  }

  @Override
  public String getType() {
    return EmbeddedConnection.class.getName();
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  /** Boots the database with the connection's URL and properties. */
  @Override
  public boolean start() {
    try (Connection c = open(connection.getConnectionProperties())) {
      running = true;
      Logger.log(Level.CONFIG, "Started database " + connection.getProperties().getProperty(
          DatabaseConnection.PARAM_DB_NAME));
    } catch (SQLException e) {
      Logger.log(Level.WARNING, "Database not started: " + e.getMessage());
    }
    return running;
  }

  /** Shuts the database down; true when it is down (also when it was not booted). */
  @Override
  public boolean stop() {
    try {
      DriverManager.getConnection(baseUrl() + ";shutdown=true", connection.getConnectionProperties())
          .close();
      return false;
    } catch (SQLException e) {
      // 08006: shut down; XJ004: not booted
      if ("08006".equals(e.getSQLState()) || "XJ004".equals(e.getSQLState())) {
        running = false;
        return true;
      }
      Logger.log(Level.WARNING, "Database not stopped: " + e.getMessage());
      return false;
    }
  }

  /** True when the database directory exists. */
  @Override
  public boolean isAvailable() {
    String home = System.getProperty("derby.system.home", System.getProperty("user.dir"));
    String name = connection.getProperties().getProperty(DatabaseConnection.PARAM_DB_NAME, "");
    return !name.isEmpty() && new File(new File(home, name), "service.properties").isFile();
  }

  /** True when the running database answers. */
  @Override
  public boolean isValid() {
    if (!running) {
      return false;
    }
    try (Connection c = open(connection.getConnectionProperties())) {
      return c.isValid(5);
    } catch (SQLException e) {
      return false;
    }
  }

  /** True when the running database is not read-only. */
  @Override
  public boolean isWritable() {
    if (!running) {
      return false;
    }
    try (Connection c = open(connection.getConnectionProperties())) {
      return !c.getMetaData().isReadOnly();
    } catch (SQLException e) {
      return false;
    }
  }

  /** True when a connection can be opened as user with password. */
  @Override
  public boolean authenticate(String user, String password) {
    Properties p = connection.getConnectionProperties();
    p.remove("user");
    p.remove("password");
    if (user != null) {
      p.setProperty("user", user);
    }
    if (password != null) {
      p.setProperty("password", password);
    }
    try (Connection c = open(p)) {
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  private Connection open(Properties p) throws SQLException {
    return DriverManager.getConnection(baseUrl(), p);
  }

  /** The connection's URL without attributes. */
  private String baseUrl() {
    String url = connection.getConnectionUrl();
    int i = url.indexOf(';');
    return i >= 0 ? url.substring(0, i) : url;
  }
}
