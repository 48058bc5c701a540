package com.lf.commons.db.audit;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;

/** Records an updated row (before and after) in the change log; false if that failed. */
@FunctionalInterface
public interface UpdateAuditor {
  boolean logUpdate(DatabaseConnection conn, String table, DataRecord oldRow, DataRecord newRow,
      Integer id);
}
