package com.lf.battman;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.DatabaseManager;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.resource.ResourceLocator;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.TestFolders;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.update.DatabaseUpdate;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Test databases: embedded Derby in a temporary folder with the schema of derby.xml; a test class
 * that creates them calls TestFolders.drop() in its @AfterAll.
 */
public final class TestDb {

  private TestDb() {
  }

  /**
   * A connected database (user "tester") whose manager is the AppContext's DatabaseManager. The
   * first call creates the main window (not shown) and the manager, as the program start does,
   * since AppContext.getSql needs them.
   */
  public static synchronized DatabaseConnection create() throws Exception {
    Path dir = TestFolders.create("battman-test");
    home();
    AppContext context = AppContext.getInstance();
    if (context.getMainWindow() == null) {
      set(context, "mainWindow", new MainWindow());
    }
    if (context.getDatabaseManager() == null) {
      set(context, "databaseManager", new DatabaseManager());
    }
    Properties p = new Properties();
    p.setProperty(DatabaseConnection.PARAM_DB_NAME, dir.resolve("db").toString());
    p.setProperty(DatabaseConnection.PARAM_DB_USER, "tester");
    EmbeddedConnection conn = new EmbeddedConnection(p, context.getDatabaseManager());
    if (conn.connect(conn.getConnectionUrl() + ";create=true") != 0) {
      throw new IllegalStateException("No test database in " + dir);
    }
    DatabaseUpdate update = new DatabaseUpdate();
    try (InputStream in = ResourceLocator.class.getResourceAsStream("derby.xml")) {
      update.read(in);
    }
    try (Statement st = conn.getConnection().createStatement()) {
      for (int version : update.getVersions()) {
        for (String sql : update.getStatements(version)) {
          st.execute(sql);
        }
      }
    }
    return conn;
  }

  /**
   * Points battman.home, if unset, at a temporary folder deleted when the JVM ends (the program
   * reads it once, and Derby keeps its log there).
   */
  public static synchronized void home() throws Exception {
    if (System.getProperty("battman.home") == null) {
      Path home = Files.createTempDirectory("battman-home");
      System.setProperty("battman.home", home.toString());
      Runtime.getRuntime().addShutdownHook(new Thread(() -> TestFolders.delete(home)));
    }
  }

  private static void set(AppContext context, String name, Object value) throws Exception {
    Field field = AppContext.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(context, value);
  }

  /** Runs an insert, update or delete on the session's connection with the values as parameters. */
  public static int update(DatabaseConnection conn, String sql, Object... values) throws Exception {
    try (PreparedStatement ps = conn.getConnection().prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        ps.setObject(i + 1, values[i]);
      }
      return ps.executeUpdate();
    }
  }

  /** The number of rows of rs (-1 for null); rs is closed. */
  public static int count(ResultSet rs) throws Exception {
    if (rs == null) {
      return -1;
    }
    try (ResultSet r = rs) {
      int n = 0;
      while (r.next()) {
        n++;
      }
      return n;
    }
  }
}
