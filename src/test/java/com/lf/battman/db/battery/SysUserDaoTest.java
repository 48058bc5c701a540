/*
 * Covers the SYSUSER data access: lookups by id, by login and by row-state mask, the user table,
 * field getters on a loaded DataRecord, salted password hashing and checking, the description of
 * the signed-in user, and updatePassword. Three users are inserted by plain SQL, one inactive
 * ('I') and one with a quote in its login. Before any user exists the current user is described as
 * tester with ADMIN access. Once a UserSession with alice is set on the connection, the
 * description and its tooltip come from her record, and changing her password writes one
 * change-log row.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.core.ConfigMap;
import com.lf.battman.core.UserSession;
import com.lf.commons.db.ConnectionPool;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.TestFolders;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** User queries, user table, passwords, current user and updatePassword with its change log. */
class SysUserDaoTest {

  @Test
  void users() throws Exception {
    DatabaseConnection conn = TestDb.create();
    // Receives the tooltip text that describeCurrentUser sets; it is read after signing in.
    AtomicReference<String> tip = new AtomicReference<>();
    assertFalse(SysUserDao.hasUsers(conn));
    assertEquals("tester (ADMIN)", SysUserDao.describeCurrentUser(conn, tip)); // no access control yet

    String insert = "insert into BATTMANSYS.SYSUSER (USLOGIN, USTYPE, USNAME, USPWDHASH, USACCESS, USROWSTATE, USCREATED)"
                    + " values (?, 'APPLICATION_USER', ?, ?, ?, ?, ?)";
    Timestamp now = new Timestamp(System.currentTimeMillis());
    TestDb.update(conn, insert, "alice", "Alice A.", SysUserDao.hashPassword("secret".toCharArray()), "ADMIN", "A", now);
    // bob has no password hash and row state 'I'; alice and o'neil are active.
    TestDb.update(conn, insert, "bob", "Bob B.", null, "USER_RO", "I", now);
    TestDb.update(conn, insert, "o'neil", "O'Neil", null, "GUEST", "A", now);
    assertTrue(SysUserDao.hasUsers(conn));
    assertTrue(SysUserDao.hasAdminUser(conn));

    Connection c = conn.getConnection();
    Integer alice = SysUserDao.findUserId(conn, c, "alice");
    Integer bob = SysUserDao.findUserId(conn, c, "bob");
    assertNull(SysUserDao.findUserId(conn, c, "nobody"));
    String[] ids = { String.valueOf(alice), String.valueOf(bob) };
    assertEquals(2, TestDb.count(SysUserDao.findUsersByIds(conn, c, ids, 7, ResultSet.CONCUR_READ_ONLY)));
    // Mask 2 selects only 'I' rows, so of alice and bob only bob is returned.
    assertEquals(1, TestDb.count(SysUserDao.findUsersByIds(conn, c, ids, 2, ResultSet.CONCUR_READ_ONLY)));
    // Mask 1 keeps only the active users, alice and o'neil.
    assertEquals(2, TestDb.count(SysUserDao.findAllUsers(conn, c, 1, ResultSet.CONCUR_READ_ONLY)));
    assertEquals(1, TestDb.count(SysUserDao.findUserByLogin(conn, "o'neil", ResultSet.CONCUR_READ_ONLY)));
    Hashtable table = SysUserDao.loadUserTable(conn);
    // Two of the three users are in the table, and the login with a quote, o'neil, is one of its
    // keys.
    assertEquals(2, table.size());
    assertTrue(table.containsKey("o'neil"));

    DataRecord b = SysUserDao.loadUserByLogin(conn, "bob");
    assertEquals("bob", SysUserDao.getLogin(b));
    assertEquals("Bob B.", SysUserDao.getName(b));
    assertEquals("USER_RO", SysUserDao.getAccess(b));
    assertEquals("APPLICATION_USER", SysUserDao.getType(b));
    // The stored 'I' comes back as mask bit 2, the same value DbUtils.parseRowState gives.
    assertEquals(2, SysUserDao.getRowState(b));
    assertEquals(now.getTime(), SysUserDao.getCreated(b).getTime());
    assertNull(SysUserDao.getPhoto(b, null));
    assertNull(SysUserDao.getAccess(SysUserDao.loadUserByLogin(conn, "o'neil"))); // GUEST is no access level
    assertNull(SysUserDao.loadUserByLogin(conn, "nobody"));

    // salted: each hash value of a password differs; a hash value stored before still checks
    assertNotEquals(SysUserDao.hashPassword("x".toCharArray()), SysUserDao.hashPassword("x".toCharArray()));
    // The unsalted form is SHA-512 over the password's UTF-8 bytes followed by the bytes of the
    // text UTF-8, written as lower-case hex; checkPassword must still accept it.
    MessageDigest sha = MessageDigest.getInstance("SHA-512");
    sha.update("old".getBytes(StandardCharsets.UTF_8));
    sha.update("UTF-8".getBytes(StandardCharsets.UTF_8));
    assertTrue(SysUserDao.checkPassword("old".toCharArray(), HexFormat.of().formatHex(sha.digest())));
    DataRecord a = SysUserDao.loadUserByLogin(conn, "alice");
    assertTrue(SysUserDao.checkPassword("secret".toCharArray(), SysUserDao.getPwdHash(a)));
    assertFalse(SysUserDao.checkPassword("Secret".toCharArray(), SysUserDao.getPwdHash(a)));
    // An empty password matches a null hash.
    assertTrue(SysUserDao.checkPassword(new char[0], null));

    // signed in as alice, with the default service configuration (change log on)
    ConfigMap config = new ConfigMap();
    config.load();
    UserSession session = new UserSession();
    session.setUser(a);
    session.setServiceConfig(config);
    conn.setSession(session);
    assertEquals("alice (ADMIN)", SysUserDao.describeCurrentUser(conn, tip));
    assertTrue(tip.get().contains("Alice A."));

    ConnectionPool pool = conn.getDefaultPool();
    // Counted before the call, so the check below holds whatever connections are already handed
    // out.
    int inUse = pool.countConnections() - pool.countFree();
    // updatePassword gets only the record; the connector stored in it supplies the database, as
    // DbUtils.toRecord sets it.
    DataRecord changed = SysUserDao.updatePassword(a, "n3w".toCharArray());
    assertEquals(inUse, pool.countConnections() - pool.countFree()); // its pooled connection is given back
    assertTrue(SysUserDao.checkPassword("n3w".toCharArray(), SysUserDao.getPwdHash(changed)));
    // Exactly one update of USPWDHASH is logged for alice's row id, because the default
    // configuration in the session has change logging on.
    assertEquals(1, TestDb.count(c.createStatement().executeQuery("select * from BATTMANSYS.SYSCHANGELOG where CHTABLE = 'SYSUSER'"
        + " and CHTYPE = 'U' and CHCOLUMN = 'USPWDHASH' and CHROWID = " + alice)));
    conn.disconnect();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
