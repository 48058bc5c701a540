package com.lf.commons.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What callers use of a database connection. Every connector is a {@link DatabaseConnection}.
 */
public interface Connector {

  /** Opens a JDBC connection for a pool. */
  interface Factory {
    Connection create(Connector connector, String url) throws Exception;
  }

  boolean isConnected();

  /** The pool that acquireConnection and releaseConnection use by default. */
  ConnectionPool getDefaultPool();

  /** A pooled connection to this connector's URL; null if none could be opened. */
  Connection acquireConnection(ConnectionPool pool);

  /** Gives a connection back to the pool; null or unknown connections are ignored. */
  void releaseConnection(Connection c, ConnectionPool pool);

  /** The session's own connection, opened by connect. */
  Connection getConnection();

  DatabaseSession getSession();

  AbstractDatabaseManager getManager();

  String getUserName();

  byte[] readBlob(ResultSet rs, String column) throws SQLException;

  void writeBlob(ResultSet rs, String column, byte[] data) throws SQLException;

  /** The URL with any password masked. */
  String displayName(String url);

  Factory getFactory();
}
