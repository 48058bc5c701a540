/*
 * Checks organization lookups against a fresh test database. Two rows are inserted, one active
 * ('A') and one with row state 'D'. Their ids are found by name, then read back by id with a
 * row-state mask, and one id is finally loaded through the editor model that OgidParams builds.
 * The DAO calls use a pooled connection, which the finally block gives back before the editor
 * model runs; the database connection is closed last.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.model.OgidParams;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.editor.EditorModel;
import com.lf.commons.db.TestFolders;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Organizations by ids, by name, and the editor's model. */
class OrganizationDaoTest {

  @Test
  void organizations() throws Exception {
    DatabaseConnection conn = TestDb.create();
    String insert = "insert into BATTMANDATA.ORGANIZATION (OGNAME, OGSTATE, OGROWSTATE) values (?, ?, ?)";
    TestDb.update(conn, insert, "Cell Works", "DE", "A");
    TestDb.update(conn, insert, "Old Maker's", "US", "D");
    Connection c = conn.acquireConnection(conn.getDefaultPool());
    Integer works;
    try {
      works = OrganizationDao.findOrganizationIdByName(conn, c, "Cell Works");
      Integer old = OrganizationDao.findOrganizationIdByName(conn, c, "Old Maker's");
      assertNotNull(works);
      assertNull(OrganizationDao.findOrganizationIdByName(conn, c, "No Such Maker"));
      String[] ogids = { String.valueOf(works), String.valueOf(old) };
      // Mask 7 covers the row states 'A', 'I' and 'D' (see DbUtils.rowStates), so both
      // organizations are counted.
      assertEquals(2, TestDb.count(OrganizationDao.queryOrganizationsById(conn, c, ogids, 7, ResultSet.CONCUR_READ_ONLY)));
      // Mask 4 selects only 'D' rows, so the one row returned is the organization inserted with
      // row state 'D'.
      ResultSet rs = OrganizationDao.queryOrganizationsById(conn, c, ogids, 4, ResultSet.CONCUR_READ_ONLY);
      assertTrue(rs.next());
      assertEquals("Old Maker's", rs.getString("OGNAME"));
      rs.close();
      // A null JDBC connection must fail with NullPointerException rather than fall back to some
      // other connection.
      assertThrows(NullPointerException.class,
                   () -> OrganizationDao.queryOrganizationsById(conn, null, ogids, 7, ResultSet.CONCUR_READ_ONLY));
    } finally {
      // Given back even when an assertion fails, so the pool is not left with a connection marked
      // as in use.
      conn.releaseConnection(c, conn.getDefaultPool());
    }
    // works is definitely assigned here because the try has no catch: any failure above leaves the
    // method before this line.
    EditorModel model = OgidParams.create(new String[] { String.valueOf(works) }, conn);
    assertTrue(model.load());
    assertEquals(1, model.getRowCount());
    model.close();
    conn.disconnect();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
