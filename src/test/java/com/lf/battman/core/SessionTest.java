/*
 * Tests sessions started through a DatabaseManager that is swapped into the AppContext. The
 * manager holds three Derby test connections, A, B and C; C also has an application user bob
 * without a password. A Swing Timer running on the event thread passes every showing window to the
 * current answer. createSession sets that answer, starts the session as the browser does and joins
 * the background threads it spawns. After each test the answer is reset and all sessions are
 * closed. tearDown stops the timer and puts back the old manager, so the cases cover refusal and
 * switching, exit and restart restore, password setting, and user role and metadata.
 */
package com.lf.battman.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.db.battery.SysUserDao;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.Configurations;
import com.lf.commons.core.CoreServices;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.TestFolders;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.update.SchemaProps;
import com.lf.commons.gui.LoginDialog;
import com.lf.commons.gui.OptionDialog;
import com.lf.commons.gui.session.SessionMode;
import com.lf.commons.task.Task;

import java.awt.*;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.*;

import org.junit.jupiter.api.*;

/** Sessions from the connection browser, stored on exit, restored at start; the session user's role and name. */
@Timeout(120)
class SessionTest {

  /**
   * The setting key under which CoreServices keeps the session mode.
   */
  private static final String MODE = "DatabaseSessionUnitMode";
  private static AppContext context;
  private static MainWindow window;
  private static DatabaseManager oldManager, mgr;
  private static ConnectionDescriptor b, c;
  private static Timer answering;
  /**
   * Volatile because the test thread assigns it and the timer reads it on the event thread.
   */
  private static volatile Consumer<Window> answer = w -> { };

  /** A manager as the start makes it, with three connections to Derby test databases. */
  @BeforeAll
  static void setUp() throws Exception {
    // Only the database setup of TestDb is wanted here; the returned connection is closed at once.
    TestDb.create().disconnect();
    context = AppContext.getInstance();
    window = context.getMainWindow();
    oldManager = context.getDatabaseManager();
    mgr = new DatabaseManager();
    set("databaseManager", mgr);
    mgr.initialize();
    add("A", false);
    b = add("B", false);
    c = add("C", true);
    // The browser must list A, B and C before the tests select A in it.
    window.getConnectionBrowser().refresh();
    // answers each dialog shown, on the event thread, as the current test says
    answering = new Timer(100, e -> {
      for (Window w : Window.getWindows()) {
        try {
          if (w.isShowing()) {
            // An exception such as ClassCastException or NullPointerException from the answer is
            // swallowed, so one answer can ignore windows it does not handle.
            answer.accept(w);
          }
        } catch (RuntimeException ex) { // a dialog of another kind
        }
      }
    });
    answering.start();
  }

  private static ConnectionDescriptor add(String id, boolean user) throws Exception {
    DatabaseConnection conn = TestDb.create();
    // Stores a schema version equal to the program's own, so the database matches the version the
    // program expects.
    TestDb.update(conn, "insert into BATTMANSYS.SYSSCHEMAPROP (SPKEY, SPVALUE) values (?, ?)",
        SchemaProps.SCHEMA_VERSION, context.getVersionInfo().getSchemaVersion());
    if (user) { // an application user without password
      TestDb.update(conn, "insert into BATTMANSYS.SYSUSER (USLOGIN, USTYPE, USACCESS) values (?, ?, ?)",
          "bob", "APPLICATION_USER", "USER_RW");
    }
    conn.disconnect();
    // The descriptor is built from the closed connection's properties. Unlike Servers.descriptor,
    // it gets no applied defaults.
    Configuration cfg = Configurations.fromProperties(conn.getProperties());
    cfg.set(ConnectionDescriptor.VAR_CONNECTION_TYPE, EmbeddedConnection.class.getName());
    cfg.set(ConnectionDescriptor.VAR_CONNECTION_NAME, "Test " + id);
    ConnectionDescriptor d = new ConnectionDescriptor(id, cfg, mgr);
    mgr.addConnection(id, d);
    return d;
  }

  @AfterEach
  void closeSessions() throws Exception {
    // Reset first, so the timer stops acting on dialogs before the sessions close.
    answer = w -> { };
    sessions().closeAll();
    waitChangers();
  }

  @AfterAll
  static void tearDown() throws Exception {
    answering.stop();
    set("databaseManager", oldManager);
    window.getConnectionBrowser().setDatabaseManager(oldManager);
    TestFolders.drop();
  }

  private static void set(String name, Object value) throws Exception {
    Field f = AppContext.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(context, value);
  }

  private static SessionManager sessions() {
    return (SessionManager) context.getMainWindow().getDesktop().getPanel(SessionManager.class);
  }

  /** The first component under root that test accepts, or null. */
  private static Component find(Component root, Predicate<Component> test) {
    // Depth-first and pre-order, stopping at the first match.
    if (test.test(root)) {
      return root;
    }
    for (Component k : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
      Component found = find(k, test);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Waits for the session tasks, then for the threads that write the defaults and ask for passwords. */
  private static void waitChangers() throws InterruptedException {
    // Joins only the threads alive at the moment each name is scanned, with the session tasks
    // before the password changers. A thread started after its scan is not waited for.
    for (String name : new String[] {"Task Opening database sessions", "[battman] Password Changer"}) {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().equals(name)) {
          t.join();
        }
      }
    }
  }

  /** The session task for d as the browser starts it, while the dialogs are answered. */
  private static Task createSession(ConnectionDescriptor d, Consumer<Window> answers) throws Exception {
    answer = answers;
    AtomicReference<Task> task = new AtomicReference<>();
    // Runs on the event thread as a browser click would. The returned task is null when no session
    // was created, as the refusal and cancel cases show.
    SwingUtilities.invokeAndWait(() -> task.set(mgr.createSession(d, true, false, true, false)));
    waitChangers();
    return task.get();
  }

  private static Consumer<Window> press(String button) {
    return w -> {
      // Windows other than OptionDialog are ignored. When no component has the given name, the
      // null cast fails in doClick and the timer swallows the exception.
      if (w instanceof OptionDialog) {
        ((AbstractButton) find(w, k -> button.equals(k.getName()))).doClick();
      }
    };
  }

  @Test
  void oneSessionPerConnectionAndSwitch() throws Exception {
    // a connection that cannot connect gives no session but a warning
    Configuration none = new Configuration();
    none.set(ConnectionDescriptor.VAR_CONNECTION_TYPE, EmbeddedConnection.class.getName());
    none.set(ConnectionDescriptor.VAR_CONNECTION_NAME, "Test X");
    // A fresh path under the temp directory, so the connection has no database to reach.
    none.set(DatabaseConnection.PARAM_DB_NAME, System.getProperty("java.io.tmpdir") + "/battman-none-" + System.nanoTime());
    assertNull(createSession(new ConnectionDescriptor("X", none, mgr), answer));
    assertEquals("Session for Test X could not be created", window.getStatusBar().getMessage());

    Configuration config = context.getDirectories().getConfiguration();
    // Both settings are removed first, so the 500 and 5 asserted below can only come from the New
    // Session click.
    config.remove("CustomDialogPrognosis:cycles");
    config.remove("CustomDialogWaste:percentPerYear");
    window.getConnectionBrowser().select("A");
    AbstractButton newSession = (AbstractButton) find(window.getConnectionBrowser(),
        k -> k instanceof JButton && "New Session".equals(((JButton) k).getText()));
    // The click runs on the event thread; waitChangers then lets the background session threads
    // finish.
    SwingUtilities.invokeAndWait(newSession::doClick);
    waitChangers();
    DatabaseConnection connA = mgr.findConnection("A");
    assertArrayEquals(new DatabaseConnection[] {connA}, sessions().getSessions());
    assertTrue(connA.isConnected());
    assertEquals(500, config.getInt("CustomDialogPrognosis:cycles", 0));
    assertEquals(5, config.getInt("CustomDialogWaste:percentPerYear", 0));

    // a second session for A is refused with a warning in the status bar
    SwingUtilities.invokeAndWait(newSession::doClick);
    assertEquals("Session for Test A could not be created, a session for this connection already exists",
        window.getStatusBar().getMessage());
    assertEquals(1, sessions().getSessions().length);

    // B: cancelling the switch keeps A, confirming it closes A
    assertNull(createSession(b, press("BUTTON_CANCEL")));
    assertArrayEquals(new DatabaseConnection[] {connA}, sessions().getSessions());
    // Confirming closes A's session and connection and leaves only B.
    assertEquals(Task.SUCCEEDED, createSession(b, press("SWITCH_BUTTON")).getStatus());
    assertArrayEquals(new DatabaseConnection[] {mgr.findConnection("B")}, sessions().getSessions());
    assertFalse(connA.isConnected());
  }

  /** Disconnect, Connect (no session), New Session: the connection that Connect opened is closed. */
  @Test
  void newSessionAfterConnect() throws Exception {
    assertEquals(Task.SUCCEEDED, createSession(b, answer).getStatus());
    DatabaseConnection first = mgr.findConnection("B");
    // Connect outside a session, as the browser's Disconnect and Connect do.
    SwingUtilities.invokeAndWait(() -> mgr.disconnect(first));
    SwingUtilities.invokeAndWait(() -> mgr.connect(first, true, null, false)); // the browser's Connect
    assertTrue(first.isConnected());
    assertEquals(Task.SUCCEEDED, createSession(b, answer).getStatus());
    // The connection that Connect opened is closed, while the session's connection is open.
    assertFalse(first.isConnected());
    assertArrayEquals(new DatabaseConnection[] {mgr.findConnection("B")}, sessions().getSessions());
  }

  @Test
  void storedOnExitRestoredAtStart() throws Exception {
    assertEquals(Task.SUCCEEDED, createSession(b, answer).getStatus());
    Configuration config = context.getDirectories().getConfiguration();
    File file = context.getDirectories().getConfigurationFile();
    // The file's bytes, or null if it did not exist, are restored in finally.
    byte[] saved = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    Object mode = CoreServices.getSetting(MODE, SessionMode.MANUAL);
    Configuration before = new Configuration();
    Configurations.copy(config, before);
    try {
      // the exit: store the unit and the configuration file
      config.clear();
      // storeUnit writes the open session's connection id under sessions.N.connection, counting
      // from 0.
      mgr.storeUnit("DatabaseManager", config);
      assertEquals(1, config.getInt("DatabaseManager:sessions.count", 0));
      assertEquals("B", config.get("DatabaseManager:sessions.0.connection", String.class, null));
      // The file written here is the one the restart reads.
      context.getDirectories().storeConfiguration();
      sessions().closeAll();
      // The in-memory configuration is emptied, so the restart must read the session from the
      // file.
      config.clear();

      // main builds a new main window and manager; the test holds on to the old ones.
      AppContext.main(new String[0]);
      assertEquals(SessionMode.RESTORE, CoreServices.getSetting(MODE, null));
      DatabaseConnection[] restored;
      long end = System.currentTimeMillis() + 30000;
      do {
        assertTrue(System.currentTimeMillis() < end, "no session restored within 30 s of the start");
        Thread.sleep(100);
        // Until main has installed its own window, the context still returns the old one, and the
        // loop keeps polling every 100 ms for up to 30 s.
        restored = context.getMainWindow() == window ? new DatabaseConnection[0] : sessions().getSessions();
      } while (restored.length == 0);
      DatabaseManager started = context.getDatabaseManager();
      assertNotSame(mgr, started);
      assertEquals(1, restored.length);
      assertTrue(restored[0].isConnected());
      assertEquals("B", started.getDescriptor(restored[0]).getId(null));
    } finally {
      // When the restart got as far as a new window, its sessions are closed and the window
      // disposed. The old window and manager are then reinstalled, so later tests use the fixture
      // again.
      waitChangers();
      if (context.getMainWindow() != window) {
        sessions().closeAll();
        MainWindow started = context.getMainWindow();
        SwingUtilities.invokeAndWait(started::dispose);
        set("mainWindow", window);
        set("databaseManager", mgr);
      }
      // The mode setting, configuration and file are put back as they were before the test.
      CoreServices.setSetting(MODE, mode);
      config.clear();
      Configurations.copy(before, config);
      if (saved != null) {
        Files.write(file.toPath(), saved);
      } else {
        Files.deleteIfExists(file.toPath());
      }
    }
  }

  @Test
  void passwordChanger() throws Exception {
    // The timer calls this on each showing window. It first gets the login dialog, then the
    // password prompt.
    Task task = createSession(c, w -> {
      JPasswordField field = (JPasswordField) find(w, k -> k instanceof JPasswordField);
      Component pane = find(w, k -> k instanceof JOptionPane);
      if (w instanceof LoginDialog) { // bob signs in without a password
        ((LoginDialog) w).setUserName("bob");
        field.postActionEvent();
      } else if (field != null && pane != null) { // and is asked for one
        field.setText("pw1");
        ((JOptionPane) pane).setValue(JOptionPane.OK_OPTION);
      }
    });
    assertEquals(Task.SUCCEEDED, task.getStatus());
    DatabaseConnection conn = mgr.findConnection("C");
    UserSession s = (UserSession) conn.getSession();
    // The new password is checked both in the session's user object and in the row reloaded from
    // the database.
    assertTrue(SysUserDao.checkPassword("pw1".toCharArray(), SysUserDao.getPwdHash(s.getUser())));
    assertTrue(SysUserDao.checkPassword("pw1".toCharArray(),
        SysUserDao.getPwdHash(SysUserDao.loadUserByLogin(conn, "bob"))));
  }

  /** The role and name of the session's user; the user table cached until disconnect. */
  @Test
  void userRoleNameAndMetadata() throws Exception {
    // A connection opened directly, not through the manager, with no session attached yet.
    DatabaseConnection conn = TestDb.create();
    String insert = "insert into BATTMANSYS.SYSUSER (USLOGIN, USACCESS) values (?, ?)";
    TestDb.update(conn, insert, "ro", "USER_RO");
    assertEquals("ADMIN", mgr.getUserRole(conn)); // no application user
    // The expected name is the one TestDb connects with.
    assertEquals("tester", mgr.getUserName(conn));
    UserSession s = new UserSession();
    s.setUser(SysUserDao.loadUserByLogin(conn, "ro"));
    conn.setSession(s);
    assertEquals("USER_RO", mgr.getUserRole(conn));
    assertEquals("ro", mgr.getUserName(conn));
    // The battman.service system property makes the role ADMIN even with a session user. It is
    // cleared in finally, so other tests see it unset.
    System.setProperty("battman.service", "true");
    try {
      assertEquals("ADMIN", mgr.getUserRole(conn));
    } finally {
      System.clearProperty("battman.service");
    }

    // A raw Hashtable keyed by user login.
    Hashtable users = mgr.getMetadata(conn);
    assertEquals(Set.of("ro"), users.keySet());
    TestDb.update(conn, insert, "rw", "USER_RW");
    // The cache is not reread while connected: the same table is returned even after rw was
    // inserted.
    assertSame(users, mgr.getMetadata(conn));
    assertTrue(mgr.disconnect(conn));
    // The role still comes from the session's user after the disconnect.
    assertEquals("USER_RO", mgr.getUserRole(conn)); // not connected
    assertNull(mgr.getMetadata(null));
    // connect returns 0 on success.
    assertEquals(0, conn.connect(conn.getConnectionUrl()));
    // The disconnect dropped the cached table, so the reload now also shows rw.
    assertEquals(Set.of("ro", "rw"), mgr.getMetadata(conn).keySet());
    mgr.disconnect(conn);
  }
}
