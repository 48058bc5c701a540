package com.lf.commons.unit;

import com.lf.commons.config.Configuration;

/** A part of the program that reads and writes its settings under its unit name. */
public interface ConfigurableUnit {

  void configureUnit(String name, Configuration config);

  void storeUnit(String name, Configuration config);

  void unitRegistered(UnitManager manager, String name);

  void unitUnregistered(UnitManager manager, String name);
}
