/*
 * Sends the library's log messages and exceptions to one shared java.util.logging logger named
 * "com.lf".
 */
package com.lf.commons.core;

import java.util.logging.Level;

/** Static access to the library's java.util.logging logger "com.lf". */
public class Logger {

  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("com.lf");

  private Logger() {
  }

  public static void log(Level level, String message) {
    LOGGER.log(level, message);
  }

  public static void logException(Exception ex) {
    // Logs at SEVERE, with the exception's text as the message and the exception attached so
    // handlers can print its stack trace.
    LOGGER.log(Level.SEVERE, String.valueOf(ex), ex);
  }

  public static java.util.logging.Logger getLogger() {
    return LOGGER;
  }
}
