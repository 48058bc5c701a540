package com.lf.battman.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registry of the known device types: the serial, USB and custom ones.
 */
public class DeviceRegistry {

  private static final DeviceRegistry instance = new DeviceRegistry();

  private final List<String> names = new ArrayList<String>();

  private DeviceRegistry() {
    Collections.addAll(names, SerialSources.getNames(false));
    Collections.addAll(names, UsbSources.getNames(false));
    Collections.addAll(names, CustomSources.getNames(false));
  }

  public static DeviceRegistry getInstance() {
    return instance;
  }

  /** The device type names in registry order (read-only). */
  public List<String> getDeviceNames() {
    return Collections.unmodifiableList(names);
  }
}
