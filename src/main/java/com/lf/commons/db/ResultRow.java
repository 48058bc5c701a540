package com.lf.commons.db;

/** One row of column values. */
public interface ResultRow {

  /**
   * The value of the column converted to type, or def when the column is absent or null.
   */
  <T> T getValue(String column, Class<T> type, T def);
}
