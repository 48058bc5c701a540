package com.lf.commons.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lf.commons.db.Connector;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorModelTest {

  @TempDir
  Path dir;

  @Test
  void loadsFiltersAndSavesChangedAndNewRows() throws Exception {
    System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
    String url = "jdbc:derby:" + dir.resolve("db").toAbsolutePath() + ";create=true";
    try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
      st.execute("create table ITEM (ID int generated always as identity primary key,"
          + " NAME varchar(20) not null, ITROWSTATE char(1) not null)");
      st.execute("insert into ITEM (NAME, ITROWSTATE) values ('alpha', 'A'), ('beta', 'I'),"
          + " ('gamma', 'D'), ('alpine', 'A')");

      Connector connector = (Connector) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {Connector.class},
          (p, m, a) -> m.getName().equals("acquireConnection") ? DriverManager.getConnection(url)
              : null);
      EditorModel model = new EditorModel(connector,
          "select * from ITEM", null, new String[] {"ID"});
      assertTrue(model.load());
      assertEquals(2, model.getColumnCount());
      assertEquals(4, model.getRowCount());
      model.setMode(1 | 4);
      assertEquals(3, model.getRowCount());
      model.setFilter("ALP");
      assertEquals(2, model.getRowCount());

      model.setValueAt("alpha2", 0, 0);
      int row = model.addRow();
      model.setValueAt("delta", row, 0);
      assertTrue(model.save());
      assertEquals(5, model.getRecords().size());

      try (ResultSet rs = st.executeQuery("select NAME, ITROWSTATE from ITEM order by ID")) {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
          sb.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
        }
        assertEquals("alpha2:A beta:I gamma:D alpine:A delta:A ", sb.toString());
      }
    } finally {
      try {
        DriverManager.getConnection("jdbc:derby:" + dir.resolve("db").toAbsolutePath() + ";shutdown=true");
      } catch (Exception expected) {
        // Derby reports a shutdown as an exception
      }
    }
  }
}
