package com.lf.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Elements joined by a delimiter, without brackets: {"3","7"} with "," gives "3,7". A null
 * element is written as null without prefix and suffix.
 */
public class DelimitedList {

  private final String delimiter;
  private final List<String> elements = new ArrayList<String>();

  public DelimitedList(String delimiter) {
    this.delimiter = delimiter;
  }

  public DelimitedList(String delimiter, String[] items) {
    this(delimiter);
    for (String item : items) {
      elements.add(item);
    }
  }

  /** Each item is enclosed in prefix and suffix, e.g. "'" and "'" for SQL string literals. */
  public DelimitedList(String delimiter, String[] items, String prefix, String suffix) {
    this(delimiter);
    for (String item : items) {
      elements.add(enclose(item, prefix, suffix));
    }
  }

  public void add(String element) {
    elements.add(element);
  }

  /**
   * Adds the text of each item; with enclose each is wrapped in prefix and suffix.
   */
  public void addElements(Collection items, boolean enclose, String prefix, String suffix) {
    for (Object item : items) {
      String text = item == null ? null : String.valueOf(item);
      elements.add(enclose ? enclose(text, prefix, suffix) : text);
    }
  }

  private static String enclose(String item, String prefix, String suffix) {
    return item == null ? null : prefix + item + suffix;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < elements.size(); i++) {
      if (i > 0) {
        sb.append(delimiter);
      }
      sb.append(elements.get(i));
    }
    return sb.toString();
  }
}
