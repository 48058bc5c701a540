package com.lf.commons.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/** Window helpers. */
public final class WindowUtils {

  private WindowUtils() {
  }

  /** Returns the component itself if it is a window, else the window holding it (null if none). */
  public static Window getWindow(Component c) {
    if (c == null || c instanceof Window) {
      return (Window) c;
    }
    return SwingUtilities.getWindowAncestor(c);
  }
}
