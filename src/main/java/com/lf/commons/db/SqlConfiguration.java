package com.lf.commons.db;

import com.lf.commons.config.Configuration;

/**
 * SQL statements by key, loaded from a properties file (keys "&lt;class&gt;:&lt;key&gt;", with
 * the colon written as "\:" in the file).
 */
public class SqlConfiguration extends Configuration {

  /** The value of key converted to type, or null when absent. */
  public Object getValue(String key, Class type) {
    return get(key, type, null);
  }
}
