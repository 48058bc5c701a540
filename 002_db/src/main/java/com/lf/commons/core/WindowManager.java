package com.lf.commons.core;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the application's open windows until they are closed. */
public final class WindowManager {

  private static final WindowManager INSTANCE = new WindowManager();

  private final List<Window> windows = new CopyOnWriteArrayList<>();

  private WindowManager() {
  }

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  /** Registers a window; it is dropped when it is disposed. */
  public void register(Window w) {
    if (windows.contains(w)) {
      return;
    }
    windows.add(w);
    w.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        windows.remove(w);
      }
    });
  }

  public Window[] getWindows() {
    return windows.toArray(new Window[0]);
  }
}
