package com.lf.commons.db;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A detached copy of one row: column values by column name (case-insensitive) and the connector
 * the row came from.
 */
public class DataRecord implements ResultRow {

  private final Map<String, Object> values = new LinkedHashMap<String, Object>();
  private Connector connector;

  public DataRecord() {
  }

  public DataRecord(Connector connector) {
    this.connector = connector;
  }

  private static String key(String column) {
    return column.toUpperCase(Locale.ROOT);
  }

  public void setValue(String column, Object value) {
    this.values.put(key(column), value);
  }

  public String[] getColumnNames() {
    return this.values.keySet().toArray(new String[0]);
  }

  /**
   * The value converted to type (String from any value, Timestamp from dates); def when the column
   * is absent, null or not convertible.
   */
  @SuppressWarnings("unchecked")
  public <T> T getValue(String column, Class<T> type, T def) {
    Object v = this.values.get(key(column));
    if (v == null)
      return def;
    if (type == null || type.isInstance(v))
      return (T) v;
    if (type == String.class)
      return (T) ((v instanceof byte[]) ? new String((byte[]) v) : String.valueOf(v));
    if (type == Timestamp.class && v instanceof java.util.Date)
      return (T) new Timestamp(((java.util.Date) v).getTime());
    return def;
  }

  /**
   * The value as int: numbers as they are, a row-state letter (A, I, D) as its flag (1, 2, 4),
   * other text parsed; 0 when absent or not a number.
   */
  public int getInt(String column) {
    Object v = this.values.get(key(column));
    if (v == null)
      return 0;
    if (v instanceof Number)
      return ((Number) v).intValue();
    String s = v.toString().trim();
    int state = DbUtils.parseRowState(s);
    if (state != 0)
      return state;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public DatabaseConnection getConnector() {
    return (DatabaseConnection) this.connector;
  }

  @Override
  public String toString() {
    return this.values.toString();
  }
}
