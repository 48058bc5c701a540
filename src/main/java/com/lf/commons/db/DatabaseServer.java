package com.lf.commons.db;

/** A database server the program runs itself (the embedded one). */
public interface DatabaseServer {

  /** The class name of the connection this server serves. */
  String getType();

  boolean isRunning();

  /** Starts the server; true when it runs. */
  boolean start();

  /** Stops the server; true when it is stopped. */
  boolean stop();

  /** True when the server's database exists. */
  boolean isAvailable();

  /** True when the running database answers. */
  boolean isValid();

  /** True when the running database can be written. */
  boolean isWritable();

  /** True when the user can sign in with the password. */
  boolean authenticate(String user, String password);
}
