/*
 * Checks the device helpers on one test database, in a single test whose steps run in order.
 * editDevicesMapped and editDevices write the devices. The query and find methods then read them
 * on a connection borrowed from the pool and given back in finally. Last, the fill methods build
 * combos from the stored devices or from fixed lists. Later steps depend on the earlier writes,
 * above all on the mapped update, which keeps Bench charger's name but changes its type.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.combo.ComboItem;
import com.lf.commons.db.TestFolders;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Device queries, find by name, editDevices/editDevicesMapped and the fill methods. */
class DeviceQueriesTest {

  private static Map<String, Object> device(String name, String type, String state) {
    // Hashtable refuses null values, so the row state is put only when one is given; a device
    // without it is stored as active, as the mask 1 queries below show.
    Hashtable<String, Object> m = new Hashtable<>();
    m.put("DVNAME", name);
    m.put("DVTYPE", type);
    if (state != null) {
      m.put("DVROWSTATE", state);
    }
    return m;
  }

  @Test
  void devices() throws Exception {
    DatabaseConnection conn = TestDb.create();
    Vector<Object> in = new Vector<>();
    in.add(device("Bench charger", "SkyRC MC3000 (USB)", null));
    // The quote and dollar sign in the name check that names reach the database unaltered.
    in.add(device("O'Brien's $1", "Charge Manager 2010 (RS-232)", "I"));
    // With a null map each device is added, and one id comes back per device in input order.
    String[] ids = DeviceQueries.editDevicesMapped(conn, null, in, null);
    assertEquals(2, ids.length);

    // a mapped name updates the stored device instead of adding one
    Hashtable<String, String> map = new Hashtable<>();
    // The incoming name MC3000 #1 maps to the stored Bench charger, so its new type replaces the
    // old one and only that device's id comes back.
    map.put("MC3000 #1", "Bench charger");
    Vector<Object> again = new Vector<>();
    again.add(device("MC3000 #1", "Custom (CSV file)", null));
    assertArrayEquals(new String[] { ids[0] }, DeviceQueries.editDevicesMapped(conn, null, again, map));
    Vector<Object> spare = new Vector<>();
    spare.add(device("Spare", "SkyRC MC3000 (USB)", null));
    // Spare is a third device, active and of the USB type.
    DeviceQueries.editDevices(conn, null, spare);

    Connection c = conn.acquireConnection(conn.getDefaultPool());
    try {
      assertEquals(Integer.valueOf(ids[1]), DeviceQueries.findDeviceIdByName(conn, c, "O'Brien's $1"));
      assertNull(DeviceQueries.findDeviceIdByName(conn, c, "Unknown device"));
      // Mask 7 returns both devices of ids, and mask 1 drops the inactive O'Brien's $1;
      // queryAllFull with mask 3 adds that device to the two active ones.
      assertEquals(2, TestDb.count(DeviceQueries.queryByDvids(conn, c, ids, 7, ResultSet.CONCUR_READ_ONLY)));
      assertEquals(1, TestDb.count(DeviceQueries.queryByDvids(conn, c, ids, 1, ResultSet.CONCUR_READ_ONLY)));
      assertEquals(2, TestDb.count(DeviceQueries.queryAllFull(conn, c, 1, ResultSet.CONCUR_READ_ONLY)));
      assertEquals(3, TestDb.count(DeviceQueries.queryAllFull(conn, c, 3, ResultSet.CONCUR_READ_ONLY)));
      Vector<String> types = new Vector<>();
      types.add("Custom (CSV file)");
      // Only Bench charger has the type set by the mapped update.
      ResultSet rs = DeviceQueries.queryByTypes(conn, c, 1, ResultSet.CONCUR_READ_ONLY, types);
      assertTrue(rs.next());
      assertEquals("Bench charger", rs.getString("DVNAME"));
      assertFalse(rs.next());
      rs.close();
      // An empty id array is expected to throw NullPointerException.
      assertThrows(NullPointerException.class,
                   () -> DeviceQueries.queryByDvids(conn, c, new String[0], 7, ResultSet.CONCUR_READ_ONLY));
    } finally {
      conn.releaseConnection(c, conn.getDefaultPool());
    }

    JComboBox<Object> combo = new JComboBox<>();
    // Bench charger now has the CSV type, which leaves Spare as the only active USB device.
    DeviceQueries.fillDeviceNames(conn, combo, "Spare", false, true, true, false);
    assertEquals(2, combo.getItemCount()); // the blank item and the active USB device
    assertEquals("Spare", ((ComboItem) combo.getSelectedItem()).getText());
    combo = new JComboBox<>();
    DeviceQueries.fillDeviceNamesFromDb(conn, combo, null);
    assertEquals(3, combo.getItemCount());
    combo = new JComboBox<>();
    // The fixed source list has the RS-232 type at index 1 and selects the given type; with null
    // and every flag false, it throws IllegalArgumentException.
    DeviceQueries.fillSourceComboBox(combo, "SkyRC MC3000 (USB)", false, true, true, false);
    assertEquals("Charge Manager 2010 (RS-232)", ((ComboItem) combo.getItemAt(1)).getText());
    assertEquals("SkyRC MC3000 (USB)", ((ComboItem) combo.getSelectedItem()).getText());
    assertThrows(IllegalArgumentException.class,
                 () -> DeviceQueries.fillSourceComboBox(new JComboBox<>(), null, false, false, false, false));
    combo = new JComboBox<>();
    DeviceQueries.fillListComboBox(combo, "Custom (CSV file)");
    assertEquals("Custom (CSV file)", ((ComboItem) combo.getSelectedItem()).getText());
    combo = new JComboBox<>();
    DeviceQueries.fillStandardRatios(combo, "0.5C");
    assertEquals("0.5C", ((ComboItem) combo.getSelectedItem()).getKey());
    combo = new JComboBox<>();
    DeviceQueries.fillFifthOptions(combo, "I", true);
    assertEquals("Inactive", ((ComboItem) combo.getSelectedItem()).getText());
    combo = new JComboBox<>();
    // Three items but only two keys; the third item C, which has no key, can still be selected.
    DeviceQueries.fillItems(combo, new Object[] { "A", "B", "C" }, new String[] { "x", "y" }, "C", false);
    assertEquals("C", ((ComboItem) combo.getSelectedItem()).getText());
    conn.disconnect();
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
