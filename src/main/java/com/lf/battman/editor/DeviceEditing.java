package com.lf.battman.editor;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.db.battery.DeviceQueries;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Adds or updates the devices (table DEVICE) that an input vector describes.
 */
public class DeviceEditing {

  /** Adds or updates the devices of inData, see {@link #editDevicesMapped}. */
  public static void editDevices(Component parent, DatabaseConnection conn, Vector inData) {
    editDevicesMapped(parent, conn, inData, null);
  }

  /**
   * Each element of inData is a Map of DEVICE column to value holding at least DVNAME. mapdev maps
   * an input DVNAME to the name the device has in the database (null: no mapping). A device whose
   * name exists gets the given values, any other is added (active unless DVROWSTATE is given).
   * Returns the DVIDs in input order; an error is logged and shown (with a user interface), and the DVIDs
   * written before it are returned.
   */
  @SuppressWarnings("unchecked")
  public static String[] editDevicesMapped(Component parent, DatabaseConnection conn, Vector inData, Hashtable mapdev) {
    Vector<String> dvids = new Vector<String>();
    Connection c = null;
    try {
      c = conn.acquireConnection(conn.getDefaultPool());
      for (Object o : inData) {
        Map<String, Object> values = new LinkedHashMap<String, Object>((Map<String, Object>) o);
        String name = (String) values.get("DVNAME");
        if (mapdev != null && mapdev.get(name) != null) {
          name = String.valueOf(mapdev.get(name));
          values.put("DVNAME", name);
        }
        Integer dvid = DeviceQueries.findDeviceIdByName(conn, c, name);
        if (dvid == null) {
          values.putIfAbsent("DVROWSTATE", "A");
          insert(conn, c, values);
          dvid = DeviceQueries.findDeviceIdByName(conn, c, name);
        } else {
          update(conn, c, dvid, values);
        }
        dvids.add(String.valueOf(dvid));
      }
    } catch (Exception ex) {
      AppContext.logException(ex);
      ConnectionHolder.showError(AppContext.getText(DeviceQueries.class, "DEVICE_EDITOR_ERROR"),
                                 String.valueOf(ex.getMessage()), null);
    } finally {
      conn.releaseConnection(c, conn.getDefaultPool());
    }
    return dvids.toArray(new String[0]);
  }

  private static void insert(DatabaseConnection conn, Connection c, Map<String, Object> values) throws SQLException {
    String sql = conn.substitute("insert into %DEVICE% (" + String.join(", ", values.keySet()) + ") values ("
                                 + "?, ".repeat(values.size() - 1) + "?)");
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      int i = 1;
      for (Object value : values.values()) {
        ps.setObject(i++, value);
      }
      ps.executeUpdate();
    }
  }

  private static void update(DatabaseConnection conn, Connection c, Integer dvid, Map<String, Object> values)
      throws SQLException {
    ResultSet rs = DeviceQueries.queryByDvids(conn, c, new String[] { String.valueOf(dvid) }, 7, ResultSet.CONCUR_UPDATABLE);
    try {
      if (rs == null || !rs.next()) {
        throw new SQLException("Device " + dvid + " cannot be updated");
      }
      for (Map.Entry<String, Object> value : values.entrySet()) {
        rs.updateObject(value.getKey(), value.getValue());
      }
      rs.updateRow();
    } finally {
      DbUtils.close(rs);
    }
  }
}
