package com.lf.commons.task;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;

import com.lf.commons.core.Logger;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;

/** Jobs that keep a session's connection in use, for the Scheduler. */
public final class KeepAlive {

  private KeepAlive() {
  }

  /** A job that pings the connection, waiting at most timeoutMillis. */
  public static Runnable ping(final DatabaseConnection.Pinger pinger, final int timeoutMillis) {
    return () -> {
      if (!pinger.ping(timeoutMillis)) {
        Logger.log(Level.WARNING, "Keep-alive ping got no answer");
      }
    };
  }

  /** A job that runs the query on the session connection of the descriptor's connection. */
  public static Runnable query(final ConnectionDescriptor descriptor, final String sql) {
    return () -> {
      DatabaseConnection conn = descriptor.getManager().findConnection(descriptor.getId(null));
      if (conn == null || !conn.isConnected()) {
        return;
      }
      Connection c = conn.getConnection();
      try (Statement st = c.createStatement()) {
        st.execute(sql);
      } catch (Exception e) {
        Logger.log(Level.WARNING, "Keep-alive query failed for " + descriptor.getName("") + ": "
            + e.getMessage());
      }
    };
  }
}
