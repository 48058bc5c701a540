package com.lf.commons.config;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/** Copies and converts configurations. Arguments are (source, destination). */
public class Configurations {

  private Configurations() {
  }

  /** Copies every entry of src into dst, replacing entries with the same key. */
  public static void copy(Configuration src, Configuration dst) {
    dst.values.putAll(src.values);
  }

  /**
   * Copies the entries of src whose key starts with prefix into dst; with stripPrefix the prefix
   * is removed from the copied keys.
   */
  public static void copyWithPrefix(Configuration src, Configuration dst, String prefix,
      boolean stripPrefix) {
    for (Map.Entry<String, Object> e : src.values.entrySet()) {
      String key = e.getKey();
      if (key.startsWith(prefix)) {
        dst.values.put(stripPrefix ? key.substring(prefix.length()) : key, e.getValue());
      }
    }
  }

  /** Every entry as a property whose value is the entry's text. */
  public static Properties toProperties(Configuration cfg) {
    Properties p = new Properties();
    for (Map.Entry<String, Object> e : cfg.values.entrySet()) {
      Object v = e.getValue();
      p.setProperty(e.getKey(), v instanceof char[] ? new String((char[]) v) : String.valueOf(v));
    }
    return p;
  }

  public static Configuration fromProperties(Properties p) {
    Configuration cfg = new Configuration();
    Enumeration<?> names = p.propertyNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      cfg.values.put(name, p.getProperty(name));
    }
    return cfg;
  }
}
