/*
 * Checks the battery query helpers, the combo fillers and the battery editor model against one
 * test database. The database is created and filled once for the whole class and dropped after the
 * last test. fill and checkQueries are static and take the connection as a parameter, so another
 * test can run the same rows and assertions on a different database. checkQueries must run on rows
 * written by fill, because every expected count follows from them.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.data.BatteryData;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.combo.ComboItem;
import com.lf.commons.gui.editor.EditorModel;
import com.lf.commons.service.ServiceProvider;
import com.lf.commons.ui.Icons;
import com.lf.commons.db.TestFolders;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Battery queries and combos, and the battery editor model of given ids. */
class BatteryQueriesTest {

  /**
   * Concurrency mode passed to every query that takes one; the results are only read here.
   */
  static final int RO = ResultSet.CONCUR_READ_ONLY;
  static DatabaseConnection conn;
  static Connection db;

  @BeforeAll
  static void create() throws Exception {
    conn = TestDb.create();
    db = conn.getConnection();
    fill(conn);
  }

  /** The rows the queries expect (ServerQueriesTest puts them into a server). */
  static void fill(DatabaseConnection conn) throws Exception {
    String ba = "insert into BATTMANDATA.BATTERY (BAID, BANAME, BASIZE, BACELLTYPE, BARECHARGEABLE, BAROWSTATE) values (?, ?, ?, ?, ?, ?)";
    TestDb.update(conn, ba, 1, "Eneloop AA", "AA", "NiMH", "Y", "A");
    TestDb.update(conn, ba, 2, "Alkaline D", "D", "Alkaline", "N", "I");
    TestDb.update(conn, ba, 3, "Old Cell", "C", "NiCd", "Y", "D");
    // MYBATTERY row 1 leaves size and rechargeable to its battery, row 2 has no battery and a
    // quoted name, and row 3 is inactive.
    String my = "insert into BATTMANDATA.MYBATTERY (MYID, MYBAID, MYNAME, MYSIZE, MYRECHARGEABLE, MYROWSTATE) values (?, ?, ?, ?, ?, ?)";
    TestDb.update(conn, my, 1, 1, "My1", null, null, "A");
    TestDb.update(conn, my, 2, null, "O'Neil", "AAA", "Y", "A");
    TestDb.update(conn, my, 3, 2, "My3", null, null, "I");
    // Battery 1 gets two lifecycle phases, STOCK first and DEPLOYED second, so the phase queries
    // must choose between them.
    TestDb.update(conn, "insert into BATTMANDATA.LIFECYCLE (LIMYID, LIPHASE) values (?, ?)", 1, "STOCK");
    TestDb.update(conn, "insert into BATTMANDATA.LIFECYCLE (LIMYID, LIPHASE) values (?, ?)", 1, "DEPLOYED");
  }

  @Test
  void queries() throws Exception {
    checkQueries(conn);
  }

  static void checkQueries(DatabaseConnection conn) throws Exception {
    Connection db = conn.getConnection();
    // Mask 7 returns both the active and the inactive battery, and the padded id " 02 " is still
    // read as 2.
    assertEquals(2, TestDb.count(BatteryQueries.queryBatteryById(conn, db, new String[]{"1", " 02 "}, 7, RO)));
    // Mask 1 keeps only active rows, so the inactive battery 2 drops out.
    assertEquals(1, TestDb.count(BatteryQueries.queryBatteryById(conn, db, new String[]{"1", "2"}, 1, RO)));
    // An id that is no number gives null rather than a result set.
    assertNull(BatteryQueries.queryBatteryById(conn, db, new String[]{"1 or 1=1"}, 7, RO));
    assertThrows(NullPointerException.class, () -> BatteryQueries.queryBatteryById(conn, db, new String[0], 7, RO));
    // Of MYBATTERY rows 1 to 3, only the two active ones pass mask 1.
    assertEquals(2, TestDb.count(BatteryQueries.queryMyBatteryById(conn, db, new String[]{"1", "2", "3"}, 1, RO)));
    // Only My1 has size AA, taken from its battery; the quote in the second size must not break
    // the statement. A null size list gives every active row.
    assertEquals(1, TestDb.count(BatteryQueries.queryMyBatterySizes(conn, db, new String[]{"AA", "x'y"}, 1)));
    assertEquals(2, TestDb.count(BatteryQueries.queryMyBatterySizes(conn, db, null, 1)));
    // MYSIZE comes back as the battery's AA although the MYBATTERY row stores null, and the phase
    // is the later DEPLOYED.
    ResultSet rs = BatteryQueries.queryMyBatteryBatteryById(conn, db, 7, RO, new String[]{"1"});
    assertTrue(rs.next());
    assertEquals("AA", rs.getString("MYSIZE"));
    assertEquals("DEPLOYED", rs.getString("LIPHASE"));
    rs.close();
    // Matches the name O'Neil (row 2) or the id 3, so two rows.
    assertEquals(2, TestDb.count(BatteryQueries.queryMyBatteryByNameId(conn, db, 7, RO, "O'Neil", 3)));
    // Only DEPLOYED counts for battery 1: asking for STOCK finds nothing, although that phase was
    // stored first.
    assertEquals(1, TestDb.count(BatteryQueries.queryMyBatteryPhases(conn, db, new String[]{"1", "2"}, 7, RO, new String[]{"DEPLOYED"})));
    assertEquals(0, TestDb.count(BatteryQueries.queryMyBatteryPhases(conn, db, new String[]{"1"}, 7, RO, new String[]{"STOCK"})));
    assertEquals(Integer.valueOf(2), BatteryQueries.findMyBatteryIdByName(conn, db, "O'Neil"));
    assertNull(BatteryQueries.findMyBatteryIdByName(conn, db, "none"));
    // The inactive battery is still found by its name.
    assertEquals(Integer.valueOf(2), BatteryQueries.findBatteryIdByName(conn, db, "Alkaline D"));
  }

  @Test
  void combos() {
    JComboBox box = new JComboBox();
    BatteryQueries.fillComboBox(box, conn, db,
        "select BAID as OBJECT, BANAME as TEXT, BAROWSTATE as ROWSTATE from BATTMANDATA.BATTERY order by BAID", "2", true);
    // Three rows and the blank entry give seven items: the active name appears as plain words, the
    // inactive one struck through, the deleted row with the archived icon, and the selection
    // follows key 2.
    assertEquals(7, box.getItemCount());
    assertEquals("", ((ComboItem) box.getItemAt(0)).getKey());
    assertTrue(((ComboItem) box.getItemAt(1)).getText().contains("&nbsp;Eneloop</td>"));
    assertTrue(((ComboItem) box.getItemAt(4)).getText().contains("<s>D</s>"));
    assertTrue(((ComboItem) box.getItemAt(5)).getText().contains(String.valueOf(Icons.ARCHIVED_ICON)));
    assertTrue(((ComboItem) box.getSelectedItem()).getText().contains("<s>Alkaline</s>"));

    JComboBox units = new JComboBox();
    // The stored key MINUTES is shown as the lower-case word minutes.
    BatteryQueries.fillTimeUnitCombo(units, "MINUTES", false);
    assertEquals(3, units.getItemCount());
    assertEquals("minutes", units.getSelectedItem().toString());

    JComboBox all = new JComboBox();
    // The inactive My3 is listed and selected with its name struck through.
    BatteryQueries.fillMyBatteryAll(conn, all, "3", false);
    assertEquals(3, all.getItemCount());
    assertTrue(all.getSelectedItem().toString().contains("<s>My3</s>"));
    assertEquals(conn.getDefaultPool().countConnections(), conn.getDefaultPool().countFree()); // given back

    SessionManager sessions = new SessionManager();
    sessions.addSession(conn, "test", "db");
    JComboBox mine = new JComboBox();
    // The provider hands over the session manager that holds conn; mask 1 leaves the two active
    // batteries, My1 first.
    BatteryQueries.fillMyBatteryCombo(type -> new ServiceProvider[]{sessions}, mine, "O'Neil", 1);
    assertEquals(2, mine.getItemCount());
    assertEquals("My1", mine.getItemAt(0).toString());
  }

  @Test
  void editorModelOfIds() {
    // DataMenuTest opens the editors on all rows; a caller may name the ids
    EditorModel m = BatteryData.load(new String[]{"1", "3"}, conn);
    // load must succeed before the row count is read; ids 1 and 3 give one row each.
    assertTrue(m.load());
    assertEquals(2, m.getRowCount());
    m.close();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    // Runs once, after every test of the class is done with the shared conn.
    TestFolders.drop();
  }
}
