/*
 * Runs the program's private start() on the event thread with an empty configuration, then checks
 * the state it leaves. That state is one default embedded connection, which survives storeUnit, a
 * byte stream and configureUnit into a second manager. The later test restarts Derby under the
 * program's database directory, starts the embedded database, authenticates against it and reads
 * its schema version. It then finds the Derby log tab and stops the database with a session open.
 * The order annotations run the connection test first, and restore() hides the started window and
 * reinstalls the previous window and manager when there was one.
 */
package com.lf.battman.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.config.Configuration;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.docking.output.LogFilePanel;
import com.lf.commons.docking.output.OutputWindow;
import com.lf.commons.gui.status.MessageType;

import java.awt.*;
import java.io.*;
import java.lang.reflect.*;
import java.sql.*;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.*;

/** The program start with its stored connections, and the embedded database. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

  private static final String EMBEDDED = EmbeddedConnection.class.getName();
  private static Object oldWindow, oldManager;
  private static DatabaseManager mgr;

  /** The start as AppContext.main runs it (private start() on the event thread). */
  @BeforeAll
  static void start() throws Exception {
    TestDb.home();
    AppContext context = AppContext.getInstance();
    oldWindow = context.getMainWindow();
    oldManager = context.getDatabaseManager();
    // With no stored configuration, start() creates its default connections.
    context.getDirectories().getConfiguration().clear();
    Method start = AppContext.class.getDeclaredMethod("start");
    start.setAccessible(true);
    // A failure inside the event task reaches invokeAndWait wrapped in an
    // InvocationTargetException, so the test class fails here.
    SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> start.invoke(context)));
    // The manager that start() installed, used by both tests.
    mgr = context.getDatabaseManager();
  }

  @AfterAll
  static void restore() throws Exception {
    MainWindow window = AppContext.getInstance().getMainWindow();
    SwingUtilities.invokeAndWait(() -> window.setVisible(false));
    if (oldWindow != null) { // as TestDb left them
      set("mainWindow", oldWindow);
      set("databaseManager", oldManager);
    }
  }

  private static void set(String name, Object value) throws Exception {
    Field f = AppContext.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(AppContext.getInstance(), value);
  }

  @Test
  @Order(1)
  void storedConnectionsComeBack() throws Exception {
    ConnectionDescriptor[] defaults = mgr.getDescriptors();
    // start() with an empty configuration yields exactly one connection, of the embedded type.
    assertEquals(1, defaults.length);
    assertEquals(EMBEDDED, defaults[0].getType(null));
    String id = defaults[0].getId(null);

    MainWindow window = AppContext.getInstance().getMainWindow();
    window.getConnectionBrowser().select(id);
    // Runs whatever select posted to the event thread before storeUnit reads the selection.
    SwingUtilities.invokeAndWait(() -> { });
    Configuration cfg = new Configuration();
    mgr.storeUnit("DatabaseManager", cfg);
    assertEquals(1, cfg.getInt("DatabaseManager:connections.count", 0));
    assertEquals(id, cfg.get("DatabaseManager:connections.selection", String.class, null));
    // The default is true, so this passes only if false was actually stored: the database has not
    // been started yet.
    assertFalse(cfg.getBoolean("DatabaseManager:embedded.running", true));
    // Connections are stored as numbered subtrees starting at 1.
    Configuration one = (Configuration) cfg.get("DatabaseManager:connections.1.", Configuration.class, null);
    assertEquals(EMBEDDED, one.get(ConnectionDescriptor.VAR_CONNECTION_TYPE, String.class, null));
    assertEquals("", one.get(DatabaseConnection.PARAM_DB_USER_PWD, String.class, null)); // cleared

    // through the configuration file, then into a new manager as UnitManager.register does
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Stored and reloaded through bytes, as the configuration file would be.
    cfg.store(out);
    Configuration loaded = new Configuration();
    loaded.load(new ByteArrayInputStream(out.toByteArray()));
    DatabaseManager next = new DatabaseManager();
    try {
      next.configureUnit("DatabaseManager", loaded);
      // Lets event-thread work queued by configureUnit finish before the checks.
      SwingUtilities.invokeAndWait(() -> { });
      ConnectionDescriptor[] back = next.getDescriptors();
      assertEquals(1, back.length);
      // Concatenating the two values checks id and type in one assertion.
      assertEquals(id + EMBEDDED, back[0].getId(null) + back[0].getType(null));
      String key = EmbeddedConnection.PARAM_DB_ENCRYPTION_KEY;
      // The fallback values differ (1 and 2), so a key missing on either side fails the
      // comparison.
      assertEquals(defaults[0].getConfig().get(key, String.class, 1), back[0].getConfig().get(key, String.class, 2));
      assertEquals(id, window.getConnectionBrowser().getSelection());
    } finally {
      // Points the browser back at mgr, whatever configureUnit bound it to, for the next test.
      window.getConnectionBrowser().setDatabaseManager(mgr);
    }
  }

  @Test
  @Order(2)
  @Timeout(120)
  void embeddedDatabase() throws Exception {
    File dir = AppContext.getInstance().getDirectories().getDatabaseDir();
    // DatabaseManager's static initializer set Derby's home; Derby reads it at boot, so an engine
    // booted earlier in this JVM (other tests) is restarted
    assertEquals(dir.toString(), System.getProperty("derby.system.home"));
    try {
      // A full Derby shutdown reports success as an SQLException with SQLState XJ015.
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
      assertEquals("XJ015", e.getSQLState());
    }
    // Creating the embedded driver again boots a new engine, which now reads the home set above.
    Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
    // Nothing has been created yet, so the embedded connection is not available.
    assertFalse(new File(dir, "battman").exists());
    assertFalse(mgr.isAvailable(EMBEDDED));

    assertTrue(mgr.startDatabase(EMBEDDED));
    // Derby writes service.properties into each database it creates, so the file shows the battman
    // database exists.
    assertTrue(new File(dir, "battman/service.properties").isFile());
    assertTrue(mgr.isConnected(EMBEDDED) && mgr.isAvailable(EMBEDDED));
    assertTrue(mgr.isValid(EMBEDDED) && mgr.isWritable(EMBEDDED));
    Properties p = ConnectionHolder.getEmbeddedProperties(mgr, false);
    String pwd = p.getProperty(DatabaseConnection.PARAM_DB_USER_PWD);
    // The stored admin password is accepted, while a changed password and an unknown user are
    // rejected.
    assertTrue(mgr.authenticate(EMBEDDED, DatabaseManager.ADMIN_USER_NAME, pwd));
    assertFalse(mgr.authenticate(EMBEDDED, DatabaseManager.ADMIN_USER_NAME, pwd + "x"));
    assertFalse(mgr.authenticate(EMBEDDED, "nobody", null));

    // the initial schema update wrote the script's last version
    EmbeddedConnection conn = new EmbeddedConnection(p, mgr);
    // The SYS schema is mapped to a schema of the same name.
    conn.setSchemaName(DatabaseManager.SYS_SCHEMA_NAME, DatabaseManager.SYS_SCHEMA_NAME);
    assertEquals(0, conn.connect(conn.getConnectionUrl()));
    try {
      assertEquals(AppContext.getInstance().getVersionInfo().getSchemaVersion(),
          mgr.readSchemaProps(conn, conn.getConnection()).getSchemaVersion());
    } finally {
      conn.disconnect();
    }

    // the Derby log tab
    assertEquals(new File(dir, "derby.log"), mgr.getDerbyLogFile());
    // The log tab is added on the event thread, so pending tasks are drained first.
    SwingUtilities.invokeAndWait(() -> { });
    assertTrue(hasLogTab(AppContext.getInstance().getMainWindow().getDesktop().getPanels(OutputWindow.class)[0]));

    // Stop DB ends the open session, and the Data menu asks for one
    MainWindow window = AppContext.getInstance().getMainWindow();
    SessionManager sessions = (SessionManager) window.getDesktop().getPanel(SessionManager.class);
    // Starts a session on the one default connection, as the browser would.
    SwingUtilities.invokeAndWait(() -> mgr.createSession(mgr.getDescriptors()[0], true, false, true, false));
    assertEquals(1, sessions.getSessions().length);
    for (Thread t : Thread.getAllStackTraces().keySet()) { // it writes the session's defaults
      if (t.getName().equals("[battman] Password Changer")) {
        t.join();
      }
    }
    // Stopping the database disconnects it and also ends the session opened on it.
    assertTrue(mgr.stopDatabase(EMBEDDED));
    assertFalse(mgr.isConnected(EMBEDDED) || mgr.isValid(EMBEDDED));
    assertEquals(0, sessions.getSessions().length);
    // Menu 0 is the Data menu. Each item's message is cleared before its click, so the expected
    // text must come from that item.
    JMenu data = window.getJMenuBar().getMenu(0);
    for (int i = 0; i < data.getItemCount(); i++) {
      window.getStatusBar().showMessage("", MessageType.INFO, 0);
      SwingUtilities.invokeAndWait(data.getItem(i)::doClick);
      assertEquals("Please connect to a database first", window.getStatusBar().getMessage());
    }
  }

  private static boolean hasLogTab(Container c) {
    for (Component child : c.getComponents()) {
      // Searches depth-first. Every child is cast to Container, which holds for Swing's JComponent
      // descendants.
      if (child instanceof LogFilePanel || hasLogTab((Container) child)) {
        return true;
      }
    }
    return false;
  }
}
