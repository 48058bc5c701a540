package com.lf.commons.db.audit;

import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;

/** Records a deleted row in the change log; false if that failed. */
@FunctionalInterface
public interface DeleteAuditor {
  boolean logDelete(DatabaseConnection conn, String table, DataRecord row, Integer id);
}
