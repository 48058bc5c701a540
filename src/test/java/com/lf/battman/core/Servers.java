/*
 * Swaps a freshly initialized DatabaseManager into the AppContext singleton through reflection for
 * a whole test class, and puts the previous manager back afterwards. While it is swapped in, it
 * collects the messages of WARNING and higher log records. The helpers register descriptors with
 * that manager, point them at new empty databases and record the DROP statements that release()
 * runs at the end. open() connects on the event thread while a background thread finds each
 * expected dialog by its text and answers it with a click or login action. The shared seen string
 * reports which dialogs were answered or missing.
 */
package com.lf.battman.core;

import static com.lf.commons.db.ConnectionDescriptor.*;
import static com.lf.commons.db.DatabaseConnection.*;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.*;

import com.lf.battman.TestDb;
import com.lf.commons.config.Configuration;
import com.lf.commons.core.Logger;
import com.lf.commons.db.*;
import com.lf.commons.task.*;

import java.awt.*;
import java.lang.reflect.*;
import java.sql.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.swing.*;

/** Scratch databases on this machine's servers, connections as createSession makes them, dialogs. */
abstract class Servers {

  /**
   * Set the battman.test.host system property to use another server host.
   */
  static final String HOST = System.getProperty("battman.test.host", "localhost");
  static final String SYS = DatabaseManager.SYS_SCHEMA_NAME, DATA = DatabaseManager.DATA_SCHEMA_NAME;
  static final String YES = "OptionPane.yesButtonText", OK = "OptionPane.okButtonText",
      CANCEL = "OptionPane.cancelButtonText", UPDATE = "Update the database";
  /**
   * A synchronized list, because log records can be filtered on any thread that logs.
   */
  static final List<String> WARNINGS = new Vector<>();
  /**
   * Each entry is {url, user, sql} and runs in release() in the order added. Derby databases get
   * no entry, since they live under the TestFolders directory that drop() removes.
   */
  private static final List<String[]> DROPS = new ArrayList<>();
  /**
   * saved keeps the manager the context had, so release() can reinstall it.
   */
  static DatabaseManager mgr, saved;
  /**
   * Volatile because the answering thread writes it and the test thread reads it after the join.
   */
  static volatile String seen = ""; // the dialogs answered by the last open

  /** A manager as the program start makes it; AppContext's until release(). */
  @BeforeAll
  static void manager() throws Exception {
    TestDb.create();
    // Records below WARNING pass the filter directly. For the others, Vector.add returns true, so
    // no record is ever dropped and each warning message is also collected.
    Logger.getLogger().setFilter(r -> r.getLevel().intValue() < Level.WARNING.intValue() || WARNINGS.add(r.getMessage()));
    saved = AppContext.getInstance().getDatabaseManager();
    mgr = new DatabaseManager();
    mgr.initialize();
    // The manager is installed only after initialize() has run; the field is private, hence the
    // reflection.
    field(AppContext.class, "databaseManager").set(AppContext.getInstance(), mgr);
  }

  @AfterAll
  static void release() throws Exception {
    field(AppContext.class, "databaseManager").set(AppContext.getInstance(), saved);
    Logger.getLogger().setFilter(null);
    // The connection browser was bound to mgr, so it is rebound to the saved manager as well.
    AppContext.getInstance().getMainWindow().getConnectionBrowser().setDatabaseManager(saved);
    for (String[] d : DROPS) {
      // MariaDB contributes three statements per database. They all use IF EXISTS, so a database
      // whose CREATE failed is harmless here.
      run(d[0], d[1], d[2]);
    }
    DROPS.clear();
    TestFolders.drop();
  }

  private static Field field(Class<?> cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** A new connection as the browser's New Connection makes it. */
  static ConnectionDescriptor descriptor(Class<?> type) {
    // "bt" plus the last 12 hex digits of a random UUID (the UUID string has 36 characters). The
    // result starts with letters, so it also serves as an unquoted database name in database().
    String id = "bt" + UUID.randomUUID().toString().substring(24);
    Configuration cfg = new Configuration();
    cfg.set(VAR_CONNECTION_TYPE, type.getName());
    cfg.set(VAR_CONNECTION_NAME, type.getSimpleName() + " " + id);
    ConnectionDescriptor d = new ConnectionDescriptor(id, cfg, mgr);
    // Defaults are applied before the descriptor is registered, as with a connection the user
    // creates.
    mgr.applyDefaults(d);
    mgr.addConnection(id, d);
    return d;
  }

  /** Points d at a new empty database (Derby, PostgreSQL, else MariaDB) named as d. */
  static ConnectionDescriptor database(ConnectionDescriptor d) throws Exception {
    Configuration cfg = d.getConfig();
    // The MariaDB URL and root user are the fallback; the PostgreSQL branch overrides both.
    String db = d.getId(null), type = d.getType(""), url = "jdbc:mariadb://" + HOST + ":3306/", user = "root";
    if (type.endsWith("EmbeddedConnection")) {
      // Derby needs no server. The database is created in a scratch folder through create=true,
      // and the early return leaves host and user unset.
      String name = TestFolders.create("bt").resolve(db).toString();
      DriverManager.getConnection("jdbc:derby:" + name + ";create=true").close();
      cfg.set(PARAM_DB_NAME, name);
      return d;
    } else if (type.endsWith("PostgreSqlConnector")) {
      url = "jdbc:postgresql://" + HOST + ":5432/postgres";
      user = "postgres";
      // The drop is recorded before the CREATE runs. WITH (FORCE) ends sessions still connected to
      // the database, so release() can drop it while connections remain.
      DROPS.add(new String[] {url, user, "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)"});
    } else { // MariaDB's schemas are databases, so they get unique names too
      // The empty suffix covers the database itself; _s and _d cover the two schema databases
      // mapped below.
      for (String s : new String[] {"", "_s", "_d"}) {
        DROPS.add(new String[] {url, user, "DROP DATABASE IF EXISTS " + db + s});
      }
      cfg.set(PARAM_DB_SCHEMAS + SYS, db + "_s");
      cfg.set(PARAM_DB_SCHEMAS + DATA, db + "_d");
    }
    // The MariaDB URL names no database, and PostgreSQL connects to its postgres database, so
    // CREATE runs outside the new database.
    run(url, user, "CREATE DATABASE " + db);
    cfg.set(PARAM_DB_HOST, HOST);
    cfg.set(PARAM_DB_NAME, db);
    cfg.set(PARAM_DB_USER, user);
    return d;
  }

  static void run(String url, String user, String sql) throws SQLException {
    // Connects with a null password, so the server must accept the user without one.
    try (Connection c = DriverManager.getConnection(url, user, null)) {
      c.createStatement().execute(sql);
    }
  }

  /** The descriptor's connection as createSession makes it. */
  static DatabaseConnection connection(ConnectionDescriptor d) throws Exception {
    // createConnection is not public, so it is called reflectively on mgr with false as the second
    // argument.
    Method m = AbstractDatabaseManager.class.getDeclaredMethod("createConnection", ConnectionDescriptor.class,
        boolean.class);
    m.setAccessible(true);
    DatabaseConnection c = (DatabaseConnection) m.invoke(mgr, d, false);
    c.setSchemaName(SYS, d.getSchemaName(SYS));
    c.setSchemaName(DATA, d.getSchemaName(DATA));
    return c;
  }

  /** Connects on the event thread as the browser does; per (text, action) acts on a dialog showing text. */
  static boolean open(DatabaseConnection conn, Object... steps) throws Exception {
    // The answering thread starts before the connect, because the connect blocks until the dialogs
    // it shows are closed.
    Thread t = new Thread(() -> answer(steps));
    t.start();
    // Blocks the test thread until the connect returns on the event thread.
    boolean ok = onEdt(() -> mgr.connect(conn, true, null, false));
    // Each step waits up to 30 s, so a 60 s join covers two missing dialogs in a row.
    t.join(60000);
    // A step whose dialog never appeared fails the test, and the failure message shows everything
    // that was seen.
    assertFalse(seen.contains("MISSING"), seen);
    return ok;
  }

  static <T> T onEdt(Callable<T> call) throws Exception {
    FutureTask<T> f = new FutureTask<>(call);
    // The caller blocks in get() until the task has run on the event thread. Calling this from the
    // event thread itself would therefore deadlock.
    SwingUtilities.invokeLater(f);
    return f.get();
  }

  static String info() throws Exception {
    // Assumes component 1 of the status bar is the JLabel holding the info text.
    return onEdt(() -> ((JLabel) AppContext.getInstance().getMainWindow().getStatusBar().getComponent(1)).getText());
  }

  static ScheduledTask keepAlive(ConnectionDescriptor d) throws Exception {
    // Reads the Scheduler's private task map, keyed by descriptor id. The result is null when the
    // connection has no scheduled task.
    return ((Map<?, ScheduledTask>) field(Scheduler.class, "tasks").get(AppContext.getInstance().getScheduler()))
        .get(d.getId(null));
  }

  /**
   * steps alternate a text (String) and an action (Consumer<Window>); each dialog is awaited only
   * after the previous one has closed.
   */
  private static void answer(Object... steps) {
    seen = "";
    for (int i = 0; i < steps.length; i += 2) {
      Window w = null;
      // Polls every 50 ms (50,000,000 ns) for up to 30 s. If several showing dialogs match, the
      // last one listed wins.
      for (long end = System.currentTimeMillis() + 30000; w == null; LockSupport.parkNanos(50000000)) {
        for (Window x : Window.getWindows()) {
          w = x instanceof Dialog && x.isShowing() && text(x).contains((String) steps[i]) ? x : w;
        }
        // Disposing every dialog ends the modal loops inside connect, so open() can return; the
        // remaining steps are skipped.
        if (w == null && System.currentTimeMillis() > end) { // unblock connect
          seen += "MISSING " + steps[i];
          Arrays.stream(Window.getWindows()).filter(x -> x instanceof Dialog).forEach(Window::dispose);
          return;
        }
      }
      Window found = w;
      Consumer<Window> act = (Consumer<Window>) steps[i + 1];
      seen += text(w) + "\n";
      try { // the event thread runs the dialog's loop: what showing it posted comes before the answer
        SwingUtilities.invokeAndWait(() -> { });
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      // Waits until the answered dialog has closed. An action that leaves the dialog open keeps
      // this thread polling, and open() goes on after its 60 s join.
      SwingUtilities.invokeLater(() -> act.accept(found));
      while (found.isShowing()) {
        LockSupport.parkNanos(50000000);
      }
    }
  }

  static String text(Window w) {
    // The class name, title and name are concatenated without separators, and a null title adds
    // "null". Steps match by substring, so any part can be used.
    String s = w.getClass().getSimpleName() + ((Dialog) w).getTitle() + w.getName();
    for (JLabel l : find(w, JLabel.class)) {
      s += " " + l.getText();
    }
    return s;
  }

  static <T> List<T> find(Component c, Class<T> type) {
    // Depth-first and pre-order, including c itself, so results follow the component order.
    List<T> found = new ArrayList<>(type.isInstance(c) ? List.of(type.cast(c)) : List.of());
    for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      found.addAll(find(k, type));
    }
    return found;
  }

  static Consumer<Window> click(String key) {
    // Matches the button whose text equals the look-and-feel string for key, such as YES. With no
    // such button, orElseThrow throws on the event thread.
    return w -> find(w, JButton.class).stream().filter(b -> UIManager.getString(key).equals(b.getText()))
        .findFirst().orElseThrow().doClick();
  }

  /** Types user and password and confirms the password field (Enter). */
  static Consumer<Window> login(String user, String password) {
    return w -> {
      // JPasswordField is a JTextField, so the user field must come before the password field in
      // component order for get(0) below to pick it.
      JPasswordField pwd = find(w, JPasswordField.class).get(0);
      find(w, JTextField.class).get(0).setText(user);
      pwd.setText(password);
      // Fires the field's action listeners, as pressing Enter does.
      pwd.postActionEvent();
    };
  }
}
