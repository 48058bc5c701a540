package com.lf.commons.util;

/** Text helpers. */
public class TextUtils {

  private TextUtils() {
  }

  /** The byte as two hexadecimal digits, e.g. 0x0f gives "0f" (or "0F" with upperCase). */
  public static String toHex(byte b, boolean upperCase) {
    String hex = String.format("%02x", b & 0xff);
    return upperCase ? hex.toUpperCase() : hex;
  }
}
