package com.lf.commons.m;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Prefix for console debug output: the time, optionally followed by the thread name. */
public class LogPrefix {

  private LogPrefix() {
  }

  public static String prefix(boolean withThread) {
    String s = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "]";
    if (withThread)
      s += " [" + Thread.currentThread().getName() + "]";
    return s + " ";
  }
}
