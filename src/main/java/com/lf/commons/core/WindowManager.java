package com.lf.commons.core;

import java.awt.Window;

/** Places the application's dialogs. */
public final class WindowManager {

  private static final WindowManager INSTANCE = new WindowManager();

  private WindowManager() {
  }

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  /** Registers a window: it is centred on its owner (on the screen when it has none). */
  public void register(Window w) {
    w.setLocationRelativeTo(w.getOwner());
  }
}
