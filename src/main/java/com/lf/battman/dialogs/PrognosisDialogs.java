package com.lf.battman.dialogs;

import com.lf.commons.config.Configuration;
import com.lf.commons.db.DatabaseConnection;

/** Parameters of the capacity prognosis. */
public final class PrognosisDialogs {

  private PrognosisDialogs() {
  }

  /** Stores the default prognosis parameters under id, each only if absent. */
  public static void createDefaults(DatabaseConnection conn, String id, Configuration config) {
    setIfAbsent(config, id + ":cycles", Integer.valueOf(500));
    setIfAbsent(config, id + ":endOfLifePercent", Integer.valueOf(80));
  }

  static void setIfAbsent(Configuration config, String key, Object value) {
    if (!config.containsKey(key)) {
      config.set(key, value);
    }
  }
}
