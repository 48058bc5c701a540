package com.lf.commons.db.embedded;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLWarning;
import java.util.Properties;
import java.util.logging.Level;

import com.lf.commons.core.Logger;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.task.Task;
import com.lf.commons.ui.Icons;

/** Creates the embedded database of a server. */
public final class DatabaseWizard {

  private DatabaseWizard() {
  }

  /**
   * A task that creates the database of the server's connection (user PARAM_DB_USER; encrypted
   * with PARAM_DB_ENCRYPTION_ALGORITHM and the boot password PARAM_DB_ENCRYPTION_KEY when
   * PARAM_DB_ENCRYPTION is true), then leaves it running when keepRunning, else shuts it down.
   * It ends with status 2 when the database was created (or existed already) and was then started
   * (keepRunning) or shut down; with status 3 when it could not be created or the start or stop
   * failed. owner is unused (may be null).
   */
  public static Task createTask(Object owner, String helpId, final EmbeddedServer server,
      final boolean keepRunning) {
    Task.Job job = task -> {
      EmbeddedConnection conn = server.getConnection();
      Properties p = conn.getProperties();
      String name = p.getProperty(DatabaseConnection.PARAM_DB_NAME);
      task.setMessage("Creating database " + name);

      // User, password and, for an encrypted database, its boot password
      Properties cp = conn.getConnectionProperties();
      cp.setProperty("create", "true");
      if (cp.containsKey("bootPassword")) {
        cp.setProperty("dataEncryption", "true");
        String algorithm = p.getProperty(EmbeddedConnection.PARAM_DB_ENCRYPTION_ALGORITHM);
        if (algorithm != null && !algorithm.isEmpty()) {
          cp.setProperty("encryptionAlgorithm", algorithm);
        }
      }
      try (Connection c = DriverManager.getConnection(conn.getConnectionUrl(), cp)) {
        for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning()) {
          // 01J01: the database existed already
          Logger.log(Level.CONFIG, "Creating database " + name + ": " + w.getMessage());
        }
      }
      task.setMessage("Database " + name + " created");
      return keepRunning ? server.start() : server.stop();
    };
    return new Task("Create database", Icons.load(Icons.defaultIconId), helpId, job);
  }
}
