/*
 * Checks the change log that DatabaseManager writes to SYSCHANGELOG in an embedded test database.
 * The test stores the default service configuration and signs in a session that carries it. It
 * then logs an insert, an update and a delete of LOCATION records and compares the log rows,
 * rendered as text, with the expected list. Finally it removes configuration keys and signs in
 * again, to see which kinds of change still write log rows.
 */
package com.lf.battman.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.db.battery.SysConfigDao;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.TestFolders;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The change log written when the session's service configuration enables it. */
class AuditTest {

  @Test
  void changeLog() throws Exception {
    DatabaseConnection conn = TestDb.create();
    DatabaseManager mgr = AppContext.getInstance().getDatabaseManager();
    assertTrue(SysConfigDao.insertServiceConfig(conn)); // the default keys: all changes logged
    signIn(conn);
    assertTrue(mgr.isAuditEnabled(conn));
    DataRecord lab = row(conn, "Lab", "ok");
    DataRecord lab2 = row(conn, "Lab 2", "ok");
    // The insert logs one row per set column, with a null old value. The update from "Lab"/"ok" to
    // "Lab 2"/"ok" logs only LONAME, because LOSTATE is unchanged.
    assertTrue(mgr.logChange(conn, "LOCATION", lab, 7));
    assertTrue(mgr.logUpdate(conn, "LOCATION", lab, lab2, 7));
    // The null row id is stored as SQL NULL, which getInt in log reads as 0; hence "D LOCATION 0".
    assertTrue(mgr.logDelete(conn, "LOCATION", lab2, null));
    assertEquals(List.of("I LOCATION 7 tester LONAME null Lab", "I LOCATION 7 tester LOSTATE null ok",
        "U LOCATION 7 tester LONAME Lab Lab 2", "D LOCATION 0 tester LONAME Lab 2 null",
        "D LOCATION 0 tester LOSTATE ok null"), log(conn));

    // each change reads its own key; without the keys nothing is logged
    TestDb.update(conn, "delete from BATTMANSYS.SYSCONFIG where CFKEY <> ?", "changelog.update.enabled");
    // The session keeps the configuration read at sign-in, so it is reloaded after each change to
    // SYSCONFIG.
    signIn(conn);
    assertFalse(mgr.isAuditEnabled(conn));
    assertTrue(mgr.logChange(conn, "LOCATION", lab, 8));
    assertTrue(mgr.logUpdate(conn, "LOCATION", lab2, lab, 8));
    assertTrue(mgr.logDelete(conn, "LOCATION", lab, 8));
    TestDb.update(conn, "delete from BATTMANSYS.SYSCONFIG");
    signIn(conn);
    assertTrue(mgr.logUpdate(conn, "LOCATION", lab, lab2, 9));
    List<String> entries = log(conn);
    // Only the update with its key present wrote a row: the five first-phase rows plus one make
    // six. The final call, made with no keys left, adds none.
    assertEquals(6, entries.size());
    assertEquals("U LOCATION 8 tester LONAME Lab 2 Lab", entries.get(5));
    conn.disconnect();
  }

  /** The session the connect makes without an application user. */
  private static void signIn(DatabaseConnection conn) {
    UserSession s = new UserSession();
    s.setServiceConfig(SysConfigDao.loadServiceConfig(conn));
    conn.setSession(s);
  }

  private static DataRecord row(DatabaseConnection conn, String name, String state) {
    DataRecord r = new DataRecord(conn);
    r.setValue("LONAME", name);
    r.setValue("LOSTATE", state);
    return r;
  }

  /**
   * Renders each log row, in CHID order, as type, table, row id, user, column, old value and new
   * value joined by blanks.
   */
  private static List<String> log(DatabaseConnection conn) throws Exception {
    List<String> entries = new ArrayList<>();
    try (ResultSet rs = conn.getConnection().createStatement().executeQuery(
        "select * from BATTMANSYS.SYSCHANGELOG order by CHID")) {
      while (rs.next()) {
        entries.add(String.join(" ", rs.getString("CHTYPE"), rs.getString("CHTABLE"),
            String.valueOf(rs.getInt("CHROWID")), rs.getString("CHUSER"), rs.getString("CHCOLUMN"),
            rs.getString("CHOLDVALUE"), rs.getString("CHNEWVALUE")));
      }
    }
    return entries;
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
