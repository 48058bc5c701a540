package com.lf.commons.g.d;

/** Stack trace helpers. */
public class StackTraces {

  private StackTraces() {
  }

  /** One string per frame, in order. */
  public static String[] toStrings(StackTraceElement[] trace) {
    String[] ret = new String[trace.length];
    for (int i = 0; i < trace.length; i++)
      ret[i] = trace[i].toString();
    return ret;
  }
}
