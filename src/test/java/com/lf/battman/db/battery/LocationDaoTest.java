/*
 * Tests the LocationDao lookups by name and by id list on three stored locations, using one pooled
 * connection that is released in finally. A dynamic proxy around that connection records each
 * statement it creates, so the test can see that a successful name lookup closes its statement.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.TestFolders;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Locations by ids and by name (the editor: DataMenuTest). */
class LocationDaoTest {

  @Test
  void locations() throws Exception {
    DatabaseConnection conn = TestDb.create();
    String insert = "insert into BATTMANDATA.LOCATION (LONAME, LOSTATE, LOROWSTATE) values (?, ?, ?)";
    TestDb.update(conn, insert, "Workshop", "BY", "A");
    TestDb.update(conn, insert, "Cellar", "BY", "I");
    TestDb.update(conn, insert, "O'Hara's $place", "NW", "A");
    Connection c = conn.acquireConnection(conn.getDefaultPool());
    try {
      Integer workshop = LocationDao.findLoidByName(conn, c, "Workshop");
      Integer cellar = LocationDao.findLoidByName(conn, c, "Cellar");
      assertNotNull(LocationDao.findLoidByName(conn, c, "O'Hara's $place"));
      assertNull(LocationDao.findLoidByName(conn, c, "Nowhere"));
      // a found name's statement is closed as well
      List<Statement> made = new ArrayList<>();
      // Each call is forwarded to the real connection, and every Statement it returns is kept in
      // made.
      Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
          (proxy, m, args) -> { Object r = m.invoke(c, args); if (r instanceof Statement) made.add((Statement) r); return r; });
      assertEquals(workshop, LocationDao.findLoidByName(conn, spy, "Workshop"));
      // The first statement the lookup created must be closed once the lookup returns.
      assertTrue(made.get(0).isClosed());
      // Leading zeros and surrounding spaces are accepted, so the padded id still names Workshop.
      String[] loids = { " 000" + workshop + " ", String.valueOf(cellar) };
      // Mask 7 returns the active Workshop and the inactive Cellar; mask 1 returns only Workshop.
      assertEquals(2, TestDb.count(LocationDao.queryByLoids(conn, c, loids, 7, ResultSet.CONCUR_READ_ONLY)));
      ResultSet rs = LocationDao.queryByLoids(conn, c, loids, 1, ResultSet.CONCUR_READ_ONLY);
      assertTrue(rs.next());
      assertEquals("Workshop", rs.getString("LONAME"));
      rs.close();
      // a non-numeric id is logged and gives no result set
      assertNull(LocationDao.queryByLoids(conn, c, new String[] { "x" }, 7, ResultSet.CONCUR_READ_ONLY));
    } finally {
      conn.releaseConnection(c, conn.getDefaultPool());
    }
    conn.disconnect();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
