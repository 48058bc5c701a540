package com.lf.commons.db.audit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import com.lf.commons.db.Connector;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.changelog.ChangeLogs;

/** Copies of rows for the change log. */
public final class AuditRecords {

  private AuditRecords() {
  }

  /** What binary data is logged as: its length and hash; null for null. */
  public static String wrapBlob(byte[] data) {
    if (data == null) {
      return null;
    }
    return "BLOB[" + data.length + " bytes, hash " + Integer.toHexString(Arrays.hashCode(data))
        + "]";
  }

  /**
   * A copy of the current row of rs for the change log (ChangeLogs.createEntry): every column as
   * its log value, the columns of the template (a list of (column, value) pairs) with the
   * template's values.
   */
  @SuppressWarnings("unchecked")
  public static DataRecord snapshot(ResultSet rs, Connector connector, List template)
      throws SQLException {
    return ChangeLogs.createEntry(rs, connector, template);
  }
}
