package com.lf.battman.model;

/**
 * The key of one service configuration row (SYSCONFIG): service id, qualifier and key.
 */
public class ServiceConfigKey {

  public String serviceId;
  public String qualifier;
  public String key;

  public ServiceConfigKey(String serviceId, String qualifier, String key) {
    this.serviceId = serviceId;
    this.qualifier = qualifier;
    this.key = key;
  }
}
