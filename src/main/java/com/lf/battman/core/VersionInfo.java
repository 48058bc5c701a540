package com.lf.battman.core;

import com.lf.commons.db.DatabaseType;

/** The schema version this program expects: the last version of the Derby update script. */
public class VersionInfo {

  public String getSchemaVersion() {
    DatabaseManager mgr = AppContext.getInstance().getDatabaseManager();
    return String.valueOf(mgr.loadUpdateScript(DatabaseType.DERBY.id).getLastVersion());
  }
}
