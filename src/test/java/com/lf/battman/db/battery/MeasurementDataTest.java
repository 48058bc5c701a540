/*
 * Checks how MeasurementData writes and reads data, each test on a fresh test database. The first
 * test inserts rows through the returned insert objects and reads them back per series, as first
 * and last rows, as raw bytes and as prevention and weight sums. The second builds the data
 * editor's models for named series, and the third fills the type and step combos and looks up key
 * colours.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.config.DbDefaults;
import com.lf.battman.core.ColorScheme;
import com.lf.battman.editor.EditTask;
import com.lf.battman.editor.SaveTask;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.combo.ComboItem;
import com.lf.commons.gui.editor.EditorModel;
import com.lf.commons.db.TestFolders;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Measurement data, the data editor's models of named series, combos and colours. */
class MeasurementDataTest {

  @Test
  void insertsQueriesAndSums() throws Exception {
    DatabaseConnection conn = TestDb.create();
    Connection db = conn.getConnection();
    int ro = ResultSet.CONCUR_READ_ONLY;
    assertEquals(0, MeasurementData.countPreventions(conn, db));
    // The rows differ in series, device fields, program and row state A or I, and the second
    // series name holds a quote.
    MeasurementData.createMxDataInsert(conn, "s1", 1, 0, null, null, "VOLTAGE", 1.25, "V", null, "C", null, null, null, 'A', new Date(), "tester").insert();
    MeasurementData.createMxDataInsert(conn, "s1", 1, 4, "MC3000", "2", "VOLTAGE", 1.5, "V", "P1", "D", "OK", "x", "y", 'I', new Date(), "tester").insert();
    MeasurementData.createMxDataInsert(conn, "s'2", 2, 0, null, null, "CURRENT", 0.5, "A", null, "C", null, null, null, 'A', new Date(), "tester").insert();
    MeasurementData.createMxRawDataInsert(conn, "s1", 1, 0, null, null, new byte[]{1, 2, 3}, 'A', new Date(), "tester").insert();

    // Mask 1 returns only the active s1 row; its source reads DEV although no source was passed,
    // and the null device id and program stay null.
    ResultSet rs = MeasurementData.queryMxDataMxSeries(conn, db, new String[]{"s1"}, 1, ro);
    assertTrue(rs.next());
    assertEquals("DEV", rs.getString("MXSOURCE"));
    assertNull(rs.getObject("MXDVID"));
    assertNull(rs.getString("MXPROGRAM"));
    assertEquals(1.25, rs.getDouble("MXDATA"), 1e-9);
    assertFalse(rs.next());
    rs.close();
    // Mask 7 adds the inactive row: two rows of s1 and one of s'2.
    assertEquals(3, TestDb.count(MeasurementData.queryMxDataMxSeries(conn, db, new String[]{"s1", "s'2"}, 7, ro)));
    // One last row per series: s'2 comes first, then the MC3000 row of s1, while the first row of
    // s1 is the 1.25 V one.
    rs = MeasurementData.queryMxDataLastRows(conn, db, new String[]{"s1", "s'2"}, 7, ro);
    assertTrue(rs.next());
    assertEquals("s'2", rs.getString("MXSERIES"));
    assertTrue(rs.next());
    assertEquals("MC3000", rs.getString("MXDVTYPE"));
    rs.close();
    rs = MeasurementData.queryMxDataFirstRows(conn, db, new String[]{"s1"}, 7, ro);
    assertTrue(rs.next());
    assertEquals(1.25, rs.getDouble("MXDATA"), 1e-9);
    rs.close();
    // The raw bytes come back unchanged, and the null device type stays null.
    rs = db.createStatement().executeQuery("select MRDATA, MRDVTYPE, MRDVID from BATTMANDATA.MXRAWDATA");
    assertTrue(rs.next());
    assertArrayEquals(new byte[]{1, 2, 3}, rs.getBytes(1));
    assertNull(rs.getString(2));
    rs.close();

    // countPreventions adds up PVBATTCOUNT, 2 + 3 = 5, and sumPreventionWeight adds up
    // PVBATTWEIGHT, 50 + 70 = 120.
    TestDb.update(conn, "insert into BATTMANDATA.PREVENTION (PVMYID, PVBATTCOUNT, PVBATTWEIGHT) values (?, ?, ?)", 1, 2, 50);
    TestDb.update(conn, "insert into BATTMANDATA.PREVENTION (PVMYID, PVBATTCOUNT, PVBATTWEIGHT) values (?, ?, ?)", 2, 3, 70);
    assertEquals(5, MeasurementData.countPreventions(conn, db));
    assertEquals(120, MeasurementData.sumPreventionWeight(conn, db));
    // The battery size has a trailing space, and the MYBATTERY rows cover a size taken from the
    // battery, inactive and deleted AAA rows and the size XL; the expected total depends on
    // WEIGHT_BY_SIZE.
    TestDb.update(conn, "insert into BATTMANDATA.BATTERY (BAID, BASIZE, BARECHARGEABLE) values (?, ?, ?)", 1, "AA ", "Y");
    String my = "insert into BATTMANDATA.MYBATTERY (MYBAID, MYNAME, MYSIZE, MYRECHARGEABLE, MYROWSTATE) values (?, ?, ?, ?, ?)";
    TestDb.update(conn, my, 1, "a", null, null, "A");
    TestDb.update(conn, my, null, "b", "AAA", "Y", "I");
    TestDb.update(conn, my, null, "c", "AAA", "Y", "D");
    TestDb.update(conn, my, null, "d", "XL", "Y", "A");
    assertEquals(27 + 12, MeasurementData.sumTotalWeight(conn, db, DbDefaults.WEIGHT_BY_SIZE));
  }

  @Test
  void editorModelsOfSeries() throws Exception {
    // DataMenuTest runs the data editor on a new series and on all rows; a caller may name the series
    DatabaseConnection conn = TestDb.create();
    // A new model for series s'1 and device type MC3000; the one added row is saved with source
    // MAN and that series and type.
    EditorModel created = EditTask.create(new String[]{"s'1"}, conn, "MC3000");
    assertTrue(created.load());
    created.addRow();
    assertTrue(created.save());
    ResultSet rs = conn.getConnection().createStatement().executeQuery("select MXSERIES, MXSOURCE, MXDVTYPE from BATTMANDATA.MXDATA");
    assertTrue(rs.next());
    assertEquals("s'1", rs.getString(1));
    assertEquals("MAN", rs.getString(2));
    assertEquals("MC3000", rs.getString(3));
    rs.close();
    // The edit model for s'1 and s2 loads the one stored row, since s2 has none.
    EditorModel edit = SaveTask.create(new String[]{"s'1", "s2"}, conn);
    assertTrue(edit.load());
    assertEquals(1, edit.getRowCount());
    edit.close();
  }

  @Test
  void combosAndColors() {
    JComboBox box = new JComboBox();
    MeasurementData.fillMeasurementTypeBox(box, "DEV");
    assertEquals(2, box.getItemCount());
    assertEquals("DEV", ((ComboItem) box.getSelectedItem()).getKey());
    box = new JComboBox();
    MeasurementData.fillStepBox(box, "I");
    assertEquals(3, box.getItemCount());
    assertEquals("Idle", box.getSelectedItem().toString());
    box = new JComboBox();
    MeasurementData.fillStepBox(box, "X");
    assertEquals("C", ((ComboItem) box.getSelectedItem()).getKey());
    // IR has its own colour, the lower-case voltage falls back to the given default, and a null
    // key with a null default gives null.
    assertSame(ColorScheme.IR_COLOR, MeasurementData.colorForKey("IR", Color.BLACK));
    assertSame(Color.BLACK, MeasurementData.colorForKey("voltage", Color.BLACK));
    assertNull(MeasurementData.colorForKey(null, null));
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
