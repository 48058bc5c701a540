package com.lf.commons.gui.status;

/** Kind of a status bar message. */
public enum MessageType {
  INFO, WARNING, ERROR
}
