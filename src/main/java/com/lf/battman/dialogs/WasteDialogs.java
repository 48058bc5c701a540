package com.lf.battman.dialogs;

import com.lf.commons.config.Configuration;
import com.lf.commons.db.DatabaseConnection;

/** Parameters of the state-of-health degradation. */
public final class WasteDialogs {

  private WasteDialogs() {
  }

  /** Stores the default degradation parameters under id, each only if absent. */
  public static void createDefaults(DatabaseConnection conn, String id, Configuration config) {
    PrognosisDialogs.setIfAbsent(config, id + ":percentPerYear", Integer.valueOf(5));
    PrognosisDialogs.setIfAbsent(config, id + ":percentPer100Cycles", Integer.valueOf(4));
  }
}
