/*
 * Checks connection descriptors, the schema update and the SQL lookup of DatabaseManager.
 * Descriptors are created per server type and read back through get. Each update pass hides the
 * update log window first, checks that the window is shown again with the final message, and then
 * queries the SYSUPDATELOG tables. The lookup test uses a new manager so that its SQL caches start
 * empty.
 */
package com.lf.battman.core;

import static com.lf.commons.db.DatabaseConnection.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.db.battery.MeasurementData;
import com.lf.commons.db.*;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.mariadb.MariaDbConnector;
import com.lf.commons.db.mssql.SqlServerConnector;
import com.lf.commons.db.mysql.MySqlConnector;
import com.lf.commons.db.oracle.OracleConnector;
import com.lf.commons.db.postgresql.PostgreSqlConnector;
import com.lf.commons.db.update.SchemaProps;
import com.lf.commons.docking.Desktop;
import com.lf.commons.docking.windows.UpdateLogWindow;

import java.sql.ResultSet;
import java.util.*;

import javax.swing.JTextArea;

import org.junit.jupiter.api.*;

/** New connections, the schema update and the SQL lookup. */
class SchemaTest extends Servers {

  /**
   * Reads a descriptor setting as a string; null when it is unset.
   */
  private static String get(ConnectionDescriptor d, String key) {
    return (String) d.getConfig().get(key, String.class, null);
  }

  /** Defaults by type (an unknown one: schemas only); parameters edited later reach the connection. */
  @Test
  void newConnection() throws Exception {
    Map<Class<?>, String> ports = Map.of(MySqlConnector.class, "3306", MariaDbConnector.class, "3306",
        PostgreSqlConnector.class, "5432", OracleConnector.class, "1521", SqlServerConnector.class, "1433");
    ports.forEach((type, port) -> assertEquals(port, get(descriptor(type), PARAM_DB_PORT)));
    ConnectionDescriptor e = descriptor(EmbeddedConnection.class);
    String key = get(e, EmbeddedConnection.PARAM_DB_ENCRYPTION_KEY);
    // The embedded defaults are database battman, user lfadmin and a password equal to the
    // 16-character encryption key.
    assertEquals("battman lfadmin " + key + " 16", get(e, PARAM_DB_NAME) + " " + get(e, PARAM_DB_USER) + " "
        + get(e, PARAM_DB_USER_PWD) + " " + key.length());
    // Object is not a server type, so the descriptor has no port and keeps the SYS schema under
    // its own name, and making a connection from it throws.
    ConnectionDescriptor unknown = descriptor(Object.class); // no such server type
    assertNull(get(unknown, PARAM_DB_PORT));
    assertEquals(SYS, get(unknown, ConnectionDescriptor.PARAM_DB_SCHEMAS + SYS));
    assertThrows(Exception.class, () -> connection(unknown));

    for (Class<?> type : new Class<?>[] {MariaDbConnector.class, PostgreSqlConnector.class}) {
      ConnectionDescriptor d = descriptor(type);
      DatabaseConnection conn = connection(d);
      // Host, database and user filled in after the connection exists reach it only through
      // applyConnectionParams; the URL then ends with //host:port/database id.
      database(d); // host, database and user entered after the connection was made (Edit)
      assertTrue(mgr.applyConnectionParams(conn));
      assertTrue(conn.getConnectionUrl().endsWith("//" + HOST + ":" + ports.get(type) + "/" + d.getId(null)));
      assertEquals(0, conn.connect(conn.getConnectionUrl()));
      conn.disconnect();
    }
  }

  /** Empty databases: log window, SYSUPDATELOG rows, version; a table in the way fails. */
  @Test
  @Timeout(120)
  void updateSchema() throws Exception {
    Desktop desktop = AppContext.getInstance().getMainWindow().getDesktop();
    UpdateLogWindow window = (UpdateLogWindow) desktop.getPanel(UpdateLogWindow.class);
    Class<?>[] types = {EmbeddedConnection.class, MariaDbConnector.class, PostgreSqlConnector.class,
        EmbeddedConnection.class};
    for (int i = 0; i < types.length; i++) {
      DatabaseConnection conn = connection(database(descriptor(types[i])));
      assertEquals(0, conn.connect(conn.getConnectionUrl()));
      // The fourth pass reuses the embedded type but creates PROGNOSIS first, so the update script
      // clashes with it.
      boolean clash = i == 3; // a table of the script is in the way
      if (clash) {
        conn.getConnection().createStatement().execute("CREATE TABLE BATTMANDATA.PROGNOSIS (X INT)");
      }
      // Hiding the log window first means that seeing it shown again proves the update reported to
      // it.
      desktop.hidePanel(window);
      if (clash) { // connect shows the error and closes the connection
        // On failure open returns false after the error dialog and closes the connection, so the
        // test reconnects to read the logs.
        assertFalse(open(conn, UPDATE, click(YES), "Database Update Error", click(OK)) || conn.isConnected());
        conn.connect(conn.getConnectionUrl());
      } else {
        assertTrue(mgr.updateSchema(conn, new SchemaProps()));
      }
      assertFalse(window.isHidden());
      assertTrue(onEdt(find(window, JTextArea.class).get(0)::getText)
          .endsWith(clash ? "Update to version 1 failed\n" : "Schema is at version 1\n"));
      ResultSet rs = conn.getConnection().createStatement().executeQuery(conn.substitute("select ULVERSION, "
          + "ULSTATUS, (select count(*) from %SYSUPDATELOGENTRY% where UESTATUS = ULSTATUS) from %SYSUPDATELOG%"));
      assertTrue(rs.next());
      // A successful update logs one S entry per statement of version 1, so the counts match; the
      // clash leaves a single entry with status E, giving "1 E 1".
      int n = clash ? 1 : mgr.loadUpdateScript(conn.getDatabaseType()).getStatements(1).size();
      assertEquals("1 " + (clash ? "E " : "S ") + n, rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
      // A failed update records no schema version.
      assertEquals(clash ? null : "1", mgr.readSchemaProps(conn, conn.getConnection()).getSchemaVersion());
      conn.disconnect();
    }
  }

  /** SQL from sql.conf, else the annotation, else the key; unknown types. */
  @Test
  void sqlLookup() throws Exception {
    // Unknown database types are rejected by both the update script lookup and the SQL
    // configuration lookup.
    assertThrows(IllegalArgumentException.class, () -> mgr.loadUpdateScript("nosuchdb"));
    assertThrows(IllegalArgumentException.class, () -> mgr.loadSqlConfig("nosuchdb"));

    DatabaseManager m = new DatabaseManager(); // empty caches
    DatabaseConnection maria = new MariaDbConnector(null, m);
    maria.setSchemaName(SYS, "s1");
    maria.setSchemaName(DATA, "d1");
    // SQL put into the default configuration under the class name and key takes precedence, and
    // %SYSSCHEMAPROP% is replaced with the SYS schema name s1.
    String sql = "select 1 from %SYSSCHEMAPROP%", annotated = "select SPKEY, SPVALUE from %SYSSCHEMAPROP%";
    ((SqlConfiguration) m.sqlConfigCache.get("default")).set(DatabaseManager.class.getName() + ":KEEPALIVE", sql);
    assertEquals("select 1 from s1.SYSSCHEMAPROP", m.getSubstitutedSql(DatabaseManager.class, "KEEPALIVE", maria, true));
    // With no configured SQL, the annotation's text is returned for MariaDB and Oracle alike; an
    // unknown key returns the class name and the key.
    assertEquals(annotated, m.getSql(DatabaseManager.class, "SYSSCHEMAPROP", maria));
    assertEquals(annotated, m.getSql(DatabaseManager.class, "SYSSCHEMAPROP", new OracleConnector(null, m)));
    assertEquals(DatabaseManager.class.getName() + ":NOPE", m.getSql(DatabaseManager.class, "NOPE", maria));
    // The data schema name d1 replaces the placeholder in the MeasurementData query.
    assertEquals("select sum(PVBATTCOUNT) as COUNT from d1.PREVENTION",
        AppContext.getSql(MeasurementData.class, "QUERY_PREVENTION_COUNT", maria, true));
  }
}
