package com.lf.commons.gui.session;

/** How the database sessions of the last run are handled at start. */
public final class SessionMode {

  /** Sessions are opened by the user. */
  public static final int MANUAL = 0;

  /** The sessions stored at exit are opened again. */
  public static final int RESTORE = 1;

  private SessionMode() {
  }
}
