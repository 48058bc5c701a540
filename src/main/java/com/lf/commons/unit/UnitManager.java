package com.lf.commons.unit;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lf.commons.config.Configuration;

/** Keeps the configurable units by name, configures them and stores their settings. */
public class UnitManager {

  private static final UnitManager INSTANCE = new UnitManager();

  private final Map<String, ConfigurableUnit> units = new LinkedHashMap<String, ConfigurableUnit>();

  public static UnitManager getInstance() {
    return INSTANCE;
  }

  /** Registers the unit under name and configures it from config (if not null). */
  public void register(String name, ConfigurableUnit unit, Configuration config) {
    synchronized (units) {
      units.put(name, unit);
    }
    unit.unitRegistered(this, name);
    if (config != null) {
      unit.configureUnit(name, config);
    }
  }

  /** Lets every unit write its settings into config. */
  public void storeAll(Configuration config) {
    Map<String, ConfigurableUnit> copy;
    synchronized (units) {
      copy = new LinkedHashMap<String, ConfigurableUnit>(units);
    }
    for (Map.Entry<String, ConfigurableUnit> e : copy.entrySet()) {
      e.getValue().storeUnit(e.getKey(), config);
    }
  }
}
