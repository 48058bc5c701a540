/*
 * Tests the connection pool's bookkeeping per JDBC URL: each handed-out connection gets a record,
 * an idle one is reused, and cleanupFor, releaseIdle, cleanupUnused and closeAll each close a
 * different set. The steps are chained, so the counts at each assertion depend on every call
 * before it. The derby helper is shared with the other tests of the package; it makes a new
 * database in a temporary folder that TestFolders removes.
 */
package com.lf.commons.db;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.m.Record;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

  /** An embedded connection to a new Derby database in a temporary folder (see TestFolders). */
  static EmbeddedConnection derby(String name) throws Exception {
    // The folder is registered with TestFolders, whose drop shuts the database down before
    // deleting it.
    name = TestFolders.create("derby").resolve(name).toString();
    // create=true makes the database and the connection is closed at once, so the
    // EmbeddedConnection later opens it by name only.
    DriverManager.getConnection("jdbc:derby:" + name + ";create=true").close();
    Properties p = new Properties();
    p.setProperty(DatabaseConnection.PARAM_DB_NAME, name);
    return new EmbeddedConnection(p, null);
  }

  @Test
  void poolHandsOutReusesAndRemovesConnectionsPerUrl() throws Exception {
    EmbeddedConnection db = derby("pooldb");
    ConnectionPool pool = db.getDefaultPool();
    String url = db.getConnectionUrl();
    // A second URL for the same database; the pool keys connections by URL, so those under url2
    // are kept apart in the cleanup steps.
    String url2 = url + ";create=false";

    Connection c1 = db.acquireConnection(pool);
    Connection c2 = db.acquireConnection(pool);
    assertNotSame(c1, c2);
    assertEquals(2, pool.countConnections());
    assertEquals(0, pool.countFree());

    db.releaseConnection(c1, pool);
    assertEquals(1, pool.countFree());
    assertSame(c1, db.acquireConnection(pool), "idle connection is reused");
    db.releaseConnection(c1, pool);

    Connection c3 = pool.getConnection(url2);
    assertNotSame(c1, c3);
    pool.releaseConnection(c3, url2);
    // Three records: c1 and c2 under url, c3 under url2.
    assertEquals(3, pool.getRecords().length);

    pool.cleanupFor(url2);
    assertTrue(c3.isClosed());
    assertFalse(c1.isClosed(), "other URL untouched");
    // c3's record is gone, and c1 and c2 remain.
    assertEquals(2, pool.countConnections());

    // releaseIdle drops idle connections past the 2 minute limit only
    Connection c4 = pool.getConnection(url2);
    pool.releaseConnection(c4, url2);
    for (Record r : pool.getRecords())
      if (r.object == c1)
        r.lastUsed = new Date(System.currentTimeMillis() - 3 * 60000L);
    pool.releaseIdle();
    assertTrue(c1.isClosed());
    assertFalse(c4.isClosed());
    assertFalse(c2.isClosed(), "in use");

    // Closes each free connection whatever its age, here c4, and drops its record; c2 is still
    // handed out.
    pool.cleanupUnused();
    assertTrue(c4.isClosed());
    assertFalse(c2.isClosed(), "in use");
    assertEquals(1, pool.countConnections());
    assertEquals(1, pool.getRecords().length);

    // Closes even connections in use and empties the pool.
    pool.closeAll();
    assertTrue(c2.isClosed());
    assertEquals(0, pool.countConnections());
    assertEquals(0, pool.getRecords().length);
    Connection c5 = db.acquireConnection(pool);
    assertFalse(c5.isClosed(), "pool works after closeAll");
    // disconnect also closes the connection the pool just handed out.
    db.disconnect();
    assertTrue(c5.isClosed());
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
