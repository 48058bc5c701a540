/*
 * Exercises the service configuration table of BATTMANSYS. insertServiceConfig fills an empty
 * table with three default rows, mergeServiceConfig adds missing keys while keeping changed
 * values, and resetServiceConfig restores the defaults. Change-log rows for inserted values appear
 * only once a UserSession with a loaded ConfigMap is set on the connection and its insert logging
 * is on. The test also checks the SQL built for a list of keys, that every pooled connection is
 * given back, and that an unconnected EmbeddedConnection loads and writes nothing.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.core.ConfigMap;
import com.lf.battman.core.UserSession;
import com.lf.battman.model.ServiceConfigKey;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.TestFolders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Service configuration queries, load, insert and merge (with the change log), reset. */
class SysConfigDaoTest {

  private static final String UPDATE_KEY = "changelog.update.enabled";

  /**
   * Reads one key of the 'database' service with qualifier 'Default' from a freshly loaded
   * configuration, converted to String.
   */
  private static String value(DatabaseConnection conn, String key) {
    return SysConfigDao.loadServiceConfig(conn).getSection("database", "Default").get(key, String.class);
  }

  /** The inserted SYSCONFIG rows in the change log. */
  private static int logged(Connection c) throws Exception {
    // Counts only inserts of CFVALUE into SYSCONFIG, so deletes, updates and rows of other tables
    // do not change the number.
    return TestDb.count(c.createStatement().executeQuery(
        "select CHID from BATTMANSYS.SYSCHANGELOG where CHTABLE = 'SYSCONFIG' and CHTYPE = 'I' and CHCOLUMN = 'CFVALUE'"));
  }

  @Test
  void serviceConfig() throws Exception {
    DatabaseConnection conn = TestDb.create();
    Connection c = conn.getConnection();
    assertEquals(0, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertTrue(SysConfigDao.insertServiceConfig(conn));
    // Three default rows; the later counts of 3 show that merge and reset restore exactly this
    // set.
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertFalse(SysConfigDao.insertServiceConfig(conn)); // only into an empty table
    assertEquals("true", value(conn, UPDATE_KEY));

    assertEquals(0, logged(c)); // no session, no change log

    // merge adds the missing key and keeps a changed value; the session's configuration logs the insert
    ConfigMap config = new ConfigMap();
    config.load();
    UserSession session = new UserSession();
    session.setServiceConfig(config);
    conn.setSession(session);
    // Removing this key makes the merge insert it again, which is the one insert that gets logged.
    TestDb.update(conn, "delete from BATTMANSYS.SYSCONFIG where CFKEY = ?", "changelog.delete.enabled");
    // The changed value must survive the merge, as the assertions after it check.
    TestDb.update(conn, "update BATTMANSYS.SYSCONFIG set CFVALUE = ? where CFKEY = ?", "false", UPDATE_KEY);
    assertTrue(SysConfigDao.mergeServiceConfig(conn));
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertEquals("false", value(conn, UPDATE_KEY));
    assertEquals(1, logged(c));
    // ... and not when it turns insert logging off
    config.getSection("database", "Default").set("changelog.insert.enabled", "false");
    TestDb.update(conn, "delete from BATTMANSYS.SYSCONFIG where CFKEY = ?", "changelog.delete.enabled");
    assertTrue(SysConfigDao.mergeServiceConfig(conn));
    // Still 1: the second merge inserted the deleted key again but wrote no log row for it.
    assertEquals(1, logged(c));

    ServiceConfigKey[] keys = { new ServiceConfigKey("database", "Default", UPDATE_KEY),
                                new ServiceConfigKey("database", "Default", "no'such.key") };
    // Each key becomes one parenthesized condition and the conditions are joined by or; a quote
    // inside a value is doubled, so no'such.key appears as no''such.key.
    assertEquals("(CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='" + UPDATE_KEY + "') or "
                 + "(CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='no''such.key')",
                 SysConfigDao.buildKeyWhereClause(keys));
    // Null keys give an empty string.
    assertEquals("", SysConfigDao.buildKeyWhereClause(null));
    // Only the first key exists in the table, so one row matches.
    assertEquals(1, TestDb.count(SysConfigDao.querySysConfigByKeys(conn, c, keys, ResultSet.CONCUR_READ_ONLY)));

    SysConfigDao.resetServiceConfig(conn);
    assertEquals("true", value(conn, UPDATE_KEY));
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    // Connections in the pool minus the free ones is the number still handed out; zero means each
    // DAO call above released what it acquired.
    assertEquals(0, conn.getDefaultPool().countConnections() - conn.getDefaultPool().countFree()); // all given back

    // without a connection nothing is loaded or written
    DatabaseConnection none = new EmbeddedConnection(new Properties(), null);
    // Null is returned, not an empty configuration.
    assertNull(SysConfigDao.loadServiceConfig(none));
    assertFalse(SysConfigDao.insertServiceConfig(none));
    conn.disconnect();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
