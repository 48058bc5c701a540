package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.model.ServiceConfigKey;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Job 17: service configuration queries, load, insert, merge and reset. */
class SysConfigDaoTest {

  private static final String UPDATE_KEY = "changelog.update.enabled";

  private static String value(DatabaseConnection conn, String key) {
    return SysConfigDao.loadServiceConfig(conn).getSection("database", "Default").get(key, String.class);
  }

  @Test
  void serviceConfig() throws Exception {
    DatabaseConnection conn = TestDb.create();
    Connection c = conn.getConnection();
    assertEquals(0, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertTrue(SysConfigDao.insertServiceConfig(conn));
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertFalse(SysConfigDao.insertServiceConfig(conn)); // only into an empty table
    assertEquals("true", value(conn, UPDATE_KEY));

    // merge adds the missing key and keeps a changed value
    TestDb.update(conn, "delete from BATTMANSYS.SYSCONFIG where CFKEY = ?", "changelog.delete.enabled");
    TestDb.update(conn, "update BATTMANSYS.SYSCONFIG set CFVALUE = ? where CFKEY = ?", "false", UPDATE_KEY);
    assertTrue(SysConfigDao.mergeServiceConfig(conn));
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));
    assertEquals("false", value(conn, UPDATE_KEY));

    ServiceConfigKey[] keys = { new ServiceConfigKey("database", "Default", UPDATE_KEY),
                                new ServiceConfigKey("database", "Default", "no'such.key") };
    assertEquals("(CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='" + UPDATE_KEY + "') or "
                 + "(CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='no''such.key')",
                 SysConfigDao.buildKeyWhereClause(keys));
    assertEquals("", SysConfigDao.buildKeyWhereClause(null));
    assertEquals(1, TestDb.count(SysConfigDao.querySysConfigByKeys(conn, c, keys, ResultSet.CONCUR_READ_ONLY)));

    SysConfigDao.resetServiceConfig(conn);
    assertEquals("true", value(conn, UPDATE_KEY));
    assertEquals(3, TestDb.count(SysConfigDao.queryAllSysConfig(conn, c, 7, ResultSet.CONCUR_READ_ONLY)));

    // without a connection nothing is loaded or written
    DatabaseConnection none = new EmbeddedConnection(new Properties(), null);
    assertNull(SysConfigDao.loadServiceConfig(none));
    assertFalse(SysConfigDao.insertServiceConfig(none));
    conn.disconnect();
  }
}
