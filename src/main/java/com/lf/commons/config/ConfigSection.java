package com.lf.commons.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value pairs of one service configuration scope (service id and qualifier). */
public class ConfigSection extends Configuration {

  public void put(String key, char[] value) {
    set(key, value);
  }

  /** The values by key (a copy). */
  public Map<String, Object> getValues() {
    return new LinkedHashMap<String, Object>(values);
  }

  /** The value converted to type, or null when absent. */
  @SuppressWarnings("unchecked")
  public <T> T get(String key, Class<T> type) {
    return (T) get(key, type, null);
  }
}
