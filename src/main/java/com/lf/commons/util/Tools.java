package com.lf.commons.util;

/** Small runtime helpers. */
public class Tools {

  /** System property that turns on debug output when "true". */
  public static final String DEBUG_PROPERTY = "com.lf.debug";

  private Tools() {
  }

  public static boolean isDebugEnabled() {
    return Boolean.getBoolean(DEBUG_PROPERTY);
  }

  /** True when a and b are the same object or equal. */
  public static boolean isSame(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }
}
