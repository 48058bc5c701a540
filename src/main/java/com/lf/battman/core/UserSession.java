package com.lf.battman.core;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseSession;

/** The session of a connection: the signed-in application user (null if none) and the service configuration. */
public class UserSession implements DatabaseSession {

  private DataRecord user;
  private ConfigMap serviceConfig;

  public DataRecord getUser() {
    return user;
  }

  public void setUser(DataRecord user) {
    this.user = user;
  }

  public ConfigMap getServiceConfig() {
    return serviceConfig;
  }

  public void setServiceConfig(ConfigMap serviceConfig) {
    this.serviceConfig = serviceConfig;
  }
}
