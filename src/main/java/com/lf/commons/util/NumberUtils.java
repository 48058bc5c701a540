package com.lf.commons.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number formatting and parsing. */
public class NumberUtils {

  private NumberUtils() {
  }

  /**
   * Formats value with a DecimalFormat pattern and the symbols of locale; returns def when value
   * is null or the pattern is invalid.
   */
  public static String format(Double value, Locale locale, String pattern, String def) {
    if (value == null) {
      return def;
    }
    try {
      return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value);
    } catch (IllegalArgumentException ex) {
      return def;
    }
  }

  /** The number in text (surrounding blanks ignored), or def when text is null or not a number. */
  public static double toDouble(String text, double def) {
    if (text == null) {
      return def;
    }
    try {
      return Double.parseDouble(text.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }
}
