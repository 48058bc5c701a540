/*
 * Drives the editors of the Data menu through the running main window, as a user would. Each test
 * opens a fresh test database and adds it as a session. It then clicks a menu item or calls an
 * editor entry point, edits the editor's table, and checks the status bar text and the stored
 * rows. run couples the blocking call on the event thread with a driver thread that finds the
 * shown EditorDialog and hands it to the test's action; menu, table, press and edit are the
 * helpers the actions are written with. The window and its session panel are shared by all tests,
 * so each test disconnects its database and refreshes the sessions afterwards.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.core.AppContext;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.db.TestFolders;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The editors as the Data menu (or their caller) opens them. */
@Timeout(120)
class DataMenuTest {

  /**
   * Taken from the look and feel, so press finds the cancel button under any locale.
   */
  static final String CANCEL = UIManager.getString("OptionPane.cancelButtonText");
  DatabaseConnection conn;

  @BeforeEach
  void create() throws Exception {
    conn = TestDb.create();
  }

  @AfterEach
  void close() {
    // The next test gets a new database from create; the session panel is refreshed only after
    // this one is disconnected.
    conn.disconnect();
    sessions().refresh();
  }

  static MainWindow window() {
    return AppContext.getInstance().getMainWindow();
  }

  static SessionManager sessions() {
    return (SessionManager) window().getDesktop().getPanel(SessionManager.class);
  }

  static String status() {
    return window().getStatusBar().getMessage();
  }

  /** Clicks the Data menu item of key; act gets the editor it opens. */
  static void menu(String key, Consumer<EditorDialog> act) throws Exception {
    // The Data menu is the first menu of the bar; an item is matched by its localized text for
    // key, and a key without an item fails the test.
    JMenu data = window().getJMenuBar().getMenu(0);
    for (int i = 0; i < data.getItemCount(); i++) {
      if (data.getItem(i).getText().equals(AppContext.getText(MainWindow.class, key))) {
        run(data.getItem(i)::doClick, act);
        return;
      }
    }
    fail(key);
  }

  /**
   * Runs call on the event thread while a second thread hands the editor it opens to act (null:
   * none may open; else one must).
   */
  static void run(Runnable call, Consumer<EditorDialog> act) throws Exception {
    // Errors of the driver thread are kept here and rethrown by the test thread, because an
    // exception on another thread would not fail the test.
    AtomicReference<Throwable> error = new AtomicReference<>();
    AtomicBoolean opened = new AtomicBoolean();
    // Polls every 20 ms for a shown EditorDialog; the call is expected to keep running while its
    // editor shows, so the dialog can only be handled from this second thread.
    Thread driver = new Thread(() -> {
      try {
        while (true) {
          for (Window w : Window.getWindows()) {
            if (w instanceof EditorDialog && w.isShowing()) {
              opened.set(true);
              // The action runs on the event thread, as Swing requires; if it fails, the dialog is
              // disposed so that the blocked call can return.
              SwingUtilities.invokeAndWait(() -> {
                try {
                  // When no action is given, any editor that opens is an error.
                  assertNotNull(act, "an editor opened");
                  act.accept((EditorDialog) w);
                } catch (Throwable t) {
                  error.set(t);
                  w.dispose();
                }
              });
              // Only the first editor found is handled, after which the driver ends.
              return;
            }
          }
          Thread.sleep(20);
        }
      } catch (InterruptedException e) {
        // the call returned without an editor
      } catch (Exception e) {
        error.set(e);
      }
    });
    driver.start();
    // Clears the status bar, so status() afterwards shows only what this call reported.
    window().getStatusBar().showMessage("", MessageType.INFO, 0);
    // Blocks until the call, and any editor it shows, has finished.
    SwingUtilities.invokeAndWait(call);
    // The interrupt ends the polling when no editor opened; join waits for the driver to stop
    // before its results are read.
    driver.interrupt();
    driver.join();
    if (error.get() != null) {
      throw new AssertionError(error.get());
    }
    // When an action is given, one editor had to open.
    assertTrue(act == null || opened.get(), "no editor opened");
  }

  /**
   * Depth-first search that collects matching components at any nesting depth, in component order.
   */
  static <T> List<T> find(Container c, Class<T> type) {
    List<T> list = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        list.add(type.cast(child));
      }
      if (child instanceof Container) {
        list.addAll(find((Container) child, type));
      }
    }
    return list;
  }

  static JTable table(EditorDialog d) {
    // Each editor is expected to hold a table; the first one found is used.
    return find(d, JTable.class).get(0);
  }

  static void press(EditorDialog d, String text) {
    // Clicks the first button whose text equals text exactly; get fails when there is none.
    find(d, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
  }

  /** Types value into the cell as a user does; Save, New or Cancel ends the editing. */
  static void edit(EditorDialog d, int row, String column, String value) {
    JTable t = table(d);
    // The column is found by its identifier, the database column name; the typed text is not yet
    // in the model.
    assertTrue(t.editCellAt(row, t.getColumnModel().getColumnIndex(column)));
    ((JTextField) t.getEditorComponent()).setText(value);
  }

  /**
   * Values of the first column of every row, in the order the sql gives.
   */
  List<Object> column(String sql) throws Exception {
    List<Object> list = new ArrayList<>();
    try (ResultSet rs = conn.getConnection().createStatement().executeQuery(sql)) {
      while (rs.next()) {
        list.add(rs.getObject(1));
      }
    }
    return list;
  }

  @Test
  void everyEditorWithoutConnection() throws Exception {
    // With no session left, every menu item must open no editor and report the same message; the
    // item's text names the failing item.
    sessions().closeAll();
    JMenu data = window().getJMenuBar().getMenu(0);
    for (int i = 0; i < data.getItemCount(); i++) {
      run(data.getItem(i)::doClick, null);
      assertEquals("Please connect to a database first", status(), data.getItem(i).getText());
    }
  }

  @Test
  void batteryEditors() throws Exception {
    sessions().addSession(conn, "test", "batteries");
    String ba = "insert into BATTMANDATA.BATTERY (BANAME, BAROWSTATE) values (?, ?)";
    TestDb.update(conn, ba, "Eneloop AA", "A");
    TestDb.update(conn, ba, "Alkaline D", "I");
    TestDb.update(conn, ba, "Old Cell", "D");
    menu("BATTERIES", d -> {
      assertEquals(2, table(d).getRowCount()); // active and inactive rows only
      // 20x1 is no year; the corrected 2021 is typed into the cell that is still editing. It is
      // committed when edit starts on the next cell, because JTable stops a running edit before
      // starting another.
      edit(d, 0, "BAYEAR", "20x1");
      press(d, "Save"); // a refused value: the cell stays in editing, nothing is saved
      assertTrue(d.isShowing() && table(d).isEditing());
      ((JTextField) table(d).getEditorComponent()).setText("2021");
      edit(d, 1, "BANAME", "Alkaline C");
      // The new row becomes row 2, after the two shown rows.
      press(d, "New");
      edit(d, 2, "BANAME", "LiIon 18650");
      press(d, "Save");
    });
    assertEquals("Successfully updated battery data", status());
    // The new battery is stored as BAID 4 with row state A, and the deleted Old Cell is kept
    // unchanged.
    assertEquals(Arrays.asList("Eneloop AA", "Alkaline C", "Old Cell", "LiIon 18650"),
        column("select BANAME from BATTMANDATA.BATTERY order by BAID"));
    assertEquals(Arrays.asList("A"), column("select BAROWSTATE from BATTMANDATA.BATTERY where BAID = 4"));
    assertEquals(Arrays.asList(2021), column("select BAYEAR from BATTMANDATA.BATTERY where BAID = 1"));

    menu("MYBATTERIES", d -> {
      press(d, "New");
      // A date without a time is refused on Enter and the cell stays in editing; the full
      // timestamp is committed when MYNAME starts editing, and Cancel then discards the whole new
      // row.
      edit(d, 0, "MYCREATED", "2023-05-18");
      ((JTextField) table(d).getEditorComponent()).postActionEvent(); // Enter: no timestamp, refused
      assertTrue(table(d).isEditing());
      ((JTextField) table(d).getEditorComponent()).setText("2023-05-18 09:30:00");
      edit(d, 0, "MYNAME", "Mine");
      press(d, CANCEL);
    });
    assertEquals("My battery data remains unchanged", status());
    assertEquals(0, column("select MYNAME from BATTMANDATA.MYBATTERY").size());

    // an id that is no number gives no model: the editor reports it instead of opening
    run(() -> assertTrue(BatteryQueries.editBatteryData(new String[] {"x"}, 3, null).isEmpty()), null);
    assertEquals("Error: Battery data could not be opened!", status());
  }

  @Test
  void deviceLocationAndOrganizationEditors() throws Exception {
    sessions().addSession(conn, "test", "devices");
    // Two locations of state BY, one of them inactive, and one of NW, so the location editor's
    // state and mask filter can be checked.
    String lo = "insert into BATTMANDATA.LOCATION (LONAME, LOSTATE, LOROWSTATE) values (?, ?, ?)";
    TestDb.update(conn, lo, "Workshop", "BY", "A");
    TestDb.update(conn, lo, "Cellar", "BY", "I");
    TestDb.update(conn, lo, "Office", "NW", "A");
    TestDb.update(conn, "insert into BATTMANDATA.ORGANIZATION (OGNAME) values (?)", "Cell Works");
    menu("DEVICES", d -> {
      press(d, "New");
      edit(d, 0, "DVNAME", "Bench charger");
      press(d, "Save");
    });
    assertEquals("Successfully updated device data", status());
    assertEquals(Arrays.asList("Bench charger"), column("select DVNAME from BATTMANDATA.DEVICE"));
    // As with batteries, the id x opens nothing and leaves an error message.
    run(() -> DeviceQueries.openDeviceEditor(conn, new String[] {"x"}, 3, "Chargers"), null);
    assertEquals("Error: Device data could not be opened!", status());

    // active locations (mask 1) of state BY
    run(() -> LocationDao.runLocationEdit(null, 1, "BY"), d -> {
      assertEquals(1, table(d).getRowCount());
      assertEquals("Workshop", table(d).getValueAt(0, table(d).getColumnModel().getColumnIndex("LONAME")));
      press(d, CANCEL);
    });
    assertEquals("Location data remains unchanged", status());

    // The organization editor reports its changes as manufacturer data.
    menu("ORGANIZATIONS", d -> {
      edit(d, 0, "OGNAME", "Cell Works GmbH");
      press(d, "Save");
    });
    assertEquals("Successfully updated manufacturer data", status());
    assertEquals(Arrays.asList("Cell Works GmbH"), column("select OGNAME from BATTMANDATA.ORGANIZATION"));
  }

  @Test
  void serviceConfigAndUserEditors() throws Exception {
    sessions().addSession(conn, "test", "users");
    // Writes the service configuration rows the editor then shows; below, exactly one value is set
    // to false.
    assertTrue(SysConfigDao.insertServiceConfig(conn));
    menu("SERVICE_CONFIG", d -> {
      edit(d, 0, "CFVALUE", "false");
      press(d, "Save");
    });
    assertEquals("Successfully updated service configuration", status());
    assertEquals(1, column("select CFKEY from BATTMANSYS.SYSCONFIG where CFVALUE = 'false'").size());

    // A new user needs a login and a type; after saving, hasUsers must see it.
    menu("USERS", d -> {
      press(d, "New");
      edit(d, 0, "USLOGIN", "carol");
      edit(d, 0, "USTYPE", "APPLICATION_USER");
      press(d, "Save");
    });
    assertEquals("Successfully updated user data", status());
    assertTrue(SysUserDao.hasUsers(conn));
    // showUserEditor opens the same editor without the menu; the renamed login replaces carol as
    // the only user.
    run(() -> SysUserDao.showUserEditor(conn, window()), d -> {
      assertEquals("carol", table(d).getValueAt(0, 0));
      edit(d, 0, "USLOGIN", "carl");
      press(d, "Save");
    });
    assertEquals(Arrays.asList("carl"), column("select USLOGIN from BATTMANSYS.SYSUSER"));
  }

  @Test
  void dataEditorCreatesAndEdits() throws Exception {
    sessions().addSession(conn, "test", "data");
    // On save, the new measurement row gets source MAN, a series and a creation time filled in.
    menu("NEW_MEASUREMENTS", d -> {
      press(d, "New");
      edit(d, 0, "MXTYPE", "VOLTAGE");
      edit(d, 0, "MXDATA", "1.25");
      press(d, "Save");
    });
    assertEquals("Successfully updated measurement data", status());
    assertEquals(Arrays.asList(1.25), column("select MXDATA from BATTMANDATA.MXDATA where MXSOURCE = 'MAN'"
        + " and MXTYPE = 'VOLTAGE' and MXSERIES is not null and MXCREATED is not null"));
    // The measurement editor then changes the only stored value, and one row remains.
    menu("MEASUREMENTS", d -> {
      edit(d, 0, "MXDATA", "1.5");
      press(d, "Save");
    });
    assertEquals("Successfully updated measurement data", status());
    assertEquals(Arrays.asList(1.5), column("select MXDATA from BATTMANDATA.MXDATA"));
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    // Runs once, after every test of the class.
    TestFolders.drop();
  }
}
