package com.lf.commons.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Flat key/value store. A sub-configuration is kept under a key prefix: set("a.1.", sub) stores
 * every key k of sub as "a.1." + k, and get("a.1.", Configuration.class, null) reads it back.
 * Loaded and stored as a properties file.
 */
public class Configuration {

  protected Map<String, Object> values = new LinkedHashMap<String, Object>();

  /**
   * Returns the value of key converted to type (String, Integer, Boolean; Object gives the raw
   * value), or def when the key is absent or cannot be converted. With type Configuration.class
   * the key is a prefix and the result is a new Configuration holding the keys under it with the
   * prefix stripped, or def if there are none.
   */
  public Object get(String key, Class type, Object def) {
    if (type == Configuration.class) {
      Configuration sub = new Configuration();
      for (Map.Entry<String, Object> e : values.entrySet()) {
        if (e.getKey().startsWith(key)) {
          sub.values.put(e.getKey().substring(key.length()), e.getValue());
        }
      }
      return sub.values.isEmpty() ? def : sub;
    }
    Object value = values.get(key);
    if (value == null) {
      return def;
    }
    if (type == null || type.isInstance(value)) {
      return value;
    }
    String text = value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
    try {
      if (type == String.class) {
        return text;
      }
      if (type == Integer.class) {
        return Integer.valueOf(text.trim());
      }
      if (type == Boolean.class) {
        return Boolean.valueOf(text.trim());
      }
    } catch (NumberFormatException ex) {
      return def;
    }
    return def;
  }

  /**
   * Stores value under key; a null value removes the key. A Configuration value stores each of
   * its keys as key + subKey.
   */
  public void set(String key, Object value) {
    if (value instanceof Configuration) {
      for (Map.Entry<String, Object> e : ((Configuration) value).values.entrySet()) {
        values.put(key + e.getKey(), e.getValue());
      }
    } else if (value == null) {
      values.remove(key);
    } else {
      values.put(key, value);
    }
  }

  public boolean getBoolean(String key, boolean def) {
    return ((Boolean) get(key, Boolean.class, Boolean.valueOf(def))).booleanValue();
  }

  public int getInt(String key, int def) {
    return ((Integer) get(key, Integer.class, Integer.valueOf(def))).intValue();
  }

  /** True when key itself holds a value (keys under a sub-configuration prefix do not count). */
  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public void clear() {
    values.clear();
  }

  /** A copy of the keys, in insertion order. */
  public Set<String> keys() {
    return new LinkedHashSet<String>(values.keySet());
  }

  public void remove(String key) {
    values.remove(key);
  }

  /** Adds the entries of a properties file; values are read as strings. */
  public void load(InputStream in) throws IOException {
    Properties p = new Properties();
    p.load(in);
    Enumeration<?> names = p.propertyNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      values.put(name, p.getProperty(name));
    }
  }

  /** Writes all entries as a properties file, each value as its text. */
  public void store(OutputStream out) throws IOException {
    Configurations.toProperties(this).store(out, null);
  }
}
