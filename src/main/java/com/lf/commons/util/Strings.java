package com.lf.commons.util;

import java.util.regex.Matcher;

/** String helpers. */
public class Strings {

  private Strings() {
  }

  /**
   * Replaces every match of the regular expression pattern in text (e.g. "(%name%)") with value,
   * taken literally.
   */
  public static String replace(String text, String pattern, String value) {
    return text.replaceAll(pattern, Matcher.quoteReplacement(String.valueOf(value)));
  }
}
