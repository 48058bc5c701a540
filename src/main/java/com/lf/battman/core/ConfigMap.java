package com.lf.battman.core;

import com.lf.battman.resource.ResourceLocator;
import com.lf.commons.config.ConfigSection;
import com.lf.commons.config.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The service configuration (table SYSCONFIG): one section of key/value pairs per service id and
 * qualifier. The defaults come from serviceconfig.properties, whose keys read
 * serviceId.qualifier.key.
 */
public class ConfigMap extends Configuration {

  public static final String DATABASE_SERVICE = "database";
  public static final String DEFAULT_QUALIFIER = "Default";

  private final Map<Pair<String, String>, ConfigSection> sections =
      new LinkedHashMap<Pair<String, String>, ConfigSection>();

  public void put(String serviceId, String qualifier, ConfigSection section) {
    sections.put(new ImmutablePair<String, String>(serviceId, qualifier), section);
  }

  /** The section of the service id and qualifier, or null. */
  public ConfigSection getSection(String serviceId, String qualifier) {
    return sections.get(new ImmutablePair<String, String>(serviceId, qualifier));
  }

  /** The sections themselves (changes to them change this map). */
  public Map<Pair<String, String>, ConfigSection> getSections() {
    return sections;
  }

  /** Adds the default service configuration. */
  public void load() throws IOException {
    Configuration defaults = new Configuration();
    try (InputStream in = ResourceLocator.class.getResourceAsStream("serviceconfig.properties")) {
      defaults.load(in);
    }
    for (String name : defaults.keys()) {
      String[] part = name.split("\\.", 3);
      ConfigSection section = getSection(part[0], part[1]);
      if (section == null) {
        section = new ConfigSection();
        put(part[0], part[1], section);
      }
      section.set(part[2], defaults.get(name, String.class, null));
    }
  }

  public static boolean isInsertAudited(Configuration cfg, Object qualifier, boolean def) {
    return isAudited(cfg, qualifier, "insert", def);
  }

  public static boolean isUpdateAudited(Configuration cfg, Object qualifier, boolean def) {
    return isAudited(cfg, qualifier, "update", def);
  }

  public static boolean isDeleteAudited(Configuration cfg, Object qualifier, boolean def) {
    return isAudited(cfg, qualifier, "delete", def);
  }

  /** Reads changelog.<change>.enabled of the database service (qualifier null: Default). */
  private static boolean isAudited(Configuration cfg, Object qualifier, String change, boolean def) {
    if (!(cfg instanceof ConfigMap)) {
      return def;
    }
    String q = qualifier != null ? String.valueOf(qualifier) : DEFAULT_QUALIFIER;
    ConfigSection section = ((ConfigMap) cfg).getSection(DATABASE_SERVICE, q);
    return section != null ? section.getBoolean("changelog." + change + ".enabled", def) : def;
  }
}
