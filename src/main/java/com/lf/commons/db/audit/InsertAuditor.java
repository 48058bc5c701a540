package com.lf.commons.db.audit;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;

/** Records an inserted row in the change log; false if that failed. */
@FunctionalInterface
public interface InsertAuditor {
  boolean logInsert(DatabaseConnection conn, String table, DataRecord row, Integer id);
}
