package com.lf.commons.connection;

import java.sql.Connection;

import com.lf.commons.db.DatabaseConnection;

/** Connects, disconnects and opens JDBC connections for database connections. */
public interface ConnectionHandler {

  /**
   * Connects conn. showSelector null means the descriptor's setting decides; checkAgain also
   * creates sessions for the connections chosen in the selector.
   */
  boolean connect(DatabaseConnection conn, boolean withTransactions, Boolean showSelector,
      boolean checkAgain);

  boolean disconnect(DatabaseConnection conn);

  /** Copies the descriptor's parameters into the connection's properties. */
  boolean applyConnectionParams(DatabaseConnection conn);

  /** Opens a new JDBC connection to url for conn; null on failure. */
  Connection getConnection(DatabaseConnection conn, String url);
}
