/*
 * Drives the connect and disconnect dialogs against several server types. Each test builds a
 * descriptor, makes a connection from it and calls open with a script of expected prompt texts,
 * window names, logins, button clicks or callbacks. It then checks the connection state, the
 * schema version, the info text, the keep-alive job or the session. Along the way the tests cover
 * the schema update prompt, application users, retries, the selector dialog and server types that
 * are refused.
 */
package com.lf.battman.core;

import static com.lf.commons.db.ConnectionDescriptor.*;
import static com.lf.commons.db.DatabaseConnection.PARAM_DB_NAME;
import static com.lf.commons.db.DatabaseConnection.PARAM_DB_PORT;
import static com.lf.commons.db.DatabaseConnection.PARAM_DB_USER_PWD;
import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.db.battery.SysUserDao;
import com.lf.battman.model.UserModelFactory;
import com.lf.commons.config.Configuration;
import com.lf.commons.db.*;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.mariadb.MariaDbConnector;
import com.lf.commons.db.mssql.SqlServerConnector;
import com.lf.commons.db.mysql.MySqlConnector;
import com.lf.commons.db.oracle.OracleConnector;
import com.lf.commons.db.postgresql.PostgreSqlConnector;
import com.lf.commons.gui.editor.EditorModel;

import java.awt.Window;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.*;

/** Connect and disconnect. */
class ConnectTest extends Servers {

  /** Empty databases: a wrong password, the admin's update (declined once), counts, keep-alive. */
  @Test
  @Timeout(180)
  void connect() throws Exception {
    for (Class<?> type : new Class<?>[] {MariaDbConnector.class, MySqlConnector.class, PostgreSqlConnector.class,
        EmbeddedConnection.class}) {
      ConnectionDescriptor d = database(descriptor(type));
      // Only MariaDB and the embedded database keep alive by ping; the others keep alive by query,
      // which the keep-alive description check below tells apart.
      boolean ping = type == MariaDbConnector.class || type == EmbeddedConnection.class;
      d.getConfig().set(VAR_CONNECTION_KEEPALIVE, true);
      d.getConfig().set(VAR_CONNECTION_PING, ping);
      if (type == MariaDbConnector.class) {
        // MariaDB alone gets a wrong password, so its script starts with the authentication prompt
        // and a root login.
        d.getConfig().set(PARAM_DB_USER_PWD, "wrong");
      }
      DatabaseConnection conn = connection(d);
      if (type == EmbeddedConnection.class) {
        // The embedded database first declines the schema update with the No button, so open fails
        // and leaves no connection.
        assertFalse(open(conn, UPDATE, click("OptionPane.noButtonText")));
        assertFalse(conn.isConnected());
      }
      Object[] steps = {"requires authentication", login("root", ""), UPDATE, click(YES)};
      // copyOfRange(steps, 2, 4) drops the authentication prompt and the login, leaving only the
      // update prompt and the Yes click for the types with a valid password.
      assertTrue(open(conn, type == MariaDbConnector.class ? steps : Arrays.copyOfRange(steps, 2, 4)));
      assertEquals("1", mgr.readSchemaProps(conn, conn.getConnection()).getSchemaVersion());
      // A freshly updated schema has no batteries, so every count and weight is zero.
      assertEquals(d.getName(null) + ": 0 batteries in prevention (0 g), total weight 0 g", info());
      assertTrue(keepAlive(d).getDescription().startsWith(ping ? "Send PINGs" : "Query"));
      WARNINGS.clear();
      // One keep-alive run on the live connection must add nothing to WARNINGS, which is cleared
      // just before.
      keepAlive(d).run();
      assertEquals("[]", WARNINGS.toString());
      // a DATETIME reads as Timestamp on every type, in records and editor rows (MySQL's LocalDateTime)
      Timestamp created = Timestamp.valueOf("2023-05-18 09:30:00");
      TestDb.update(conn, conn.substitute("insert into %SYSUSER% (USLOGIN, USCREATED) values (?, ?)"), "dora", created);
      // The creation time written as a Timestamp must come back with the same milliseconds through
      // the user DAO and as a Timestamp through the editor model; a plain date string is rejected.
      assertEquals(created.getTime(), SysUserDao.getCreated(SysUserDao.loadUserByLogin(conn, "dora")).getTime());
      EditorModel users = UserModelFactory.create(null, new String[] {"USCREATED"}, null, conn);
      assertTrue(users.load());
      assertEquals(created, users.getValueAt(0, 0));
      assertThrows(IllegalArgumentException.class, () -> users.setValueAt("2023-05-18", 0, 0));
      users.close();
      mgr.disconnect(conn);
    }
  }

  /** Application user: a wrong password asks again, the notice for a newer schema, cancel. */
  @Test
  @Timeout(120)
  void applicationUser() throws Exception {
    DatabaseConnection db = TestDb.create();
    ConnectionDescriptor d = descriptor(EmbeddedConnection.class);
    d.getConfig().set(PARAM_DB_NAME, db.getProperties().getProperty(PARAM_DB_NAME));
    // Schema version 2 is newer than the program's, which brings up the "newer version" notice and
    // the status bar message checked below.
    TestDb.update(db, "insert into BATTMANSYS.SYSSCHEMAPROP values ('SCHEMA_VERSION', '2')");
    TestDb.update(db, "insert into BATTMANSYS.SYSUSER (USLOGIN, USACCESS, USPWDHASH) values ('anna', 'USER_RW', ?)",
        SysUserDao.hashPassword("secret".toCharArray()));
    TestDb.update(db, "insert into BATTMANDATA.PREVENTION values (1, 3, 81)");
    TestDb.update(db, "insert into BATTMANDATA.MYBATTERY (MYSIZE, MYRECHARGEABLE) values ('AA', 'Y')");
    DatabaseConnection conn = connection(d);
    String prompt = "application requires";
    // The wrong password brings the application login prompt back, and the second login succeeds.
    assertTrue(open(conn, prompt, login("anna", "nope"), prompt, login("anna", "secret"),
        "newer version", click(OK)));
    assertEquals("anna", SysUserDao.getLogin(((UserSession) conn.getSession()).getUser()));
    assertEquals("USER_RW", mgr.getUserRole(conn));
    // The counts come from the PREVENTION row inserted above (3 batteries, 81 g) and the single AA
    // battery row.
    assertEquals(d.getName(null) + ": 3 batteries in prevention (81 g), total weight 27 g", info());
    assertEquals(AppContext.getText(UpdateService.class, "UPDATE_MSG"),
        AppContext.getInstance().getMainWindow().getStatusBar().getMessage());

    // Cancelling the login prompt makes open return false and leaves the connection closed.
    assertFalse(open(conn, prompt, click(CANCEL)));
    assertFalse(conn.isConnected());
  }

  /** Retry (a wrong port, then the server answers), the selector dialog, licensed types refused. */
  @Test
  @Timeout(120)
  void retrySelectorLicence() throws Exception {
    ConnectionDescriptor d = database(descriptor(MariaDbConnector.class));
    Configuration cfg = d.getConfig();
    cfg.set(VAR_CONNECTION_RETRY, true);
    cfg.set(VAR_CONNECTION_TIMEOUT, 1);
    cfg.set(PARAM_DB_PORT, "1");
    DatabaseConnection conn = connection(d);
    // With port 1 and a one-second timeout, the retry gives up and open fails.
    assertFalse(open(conn)); // gives up after a second
    cfg.set(VAR_CONNECTION_TIMEOUT, 30);
    Consumer<Window> serverUp = w -> conn.getProperties().setProperty(PARAM_DB_PORT, "3306");
    // The callback runs when the retry dialog appears and sets the connection's port to 3306, so
    // the next attempt reaches the server.
    assertTrue(open(conn, "RetryConnectTaskDialog", serverUp, UPDATE, click(YES)));

    cfg.set(PARAM_DB_PORT, "3306");
    cfg.set(VAR_CONNECTION_SELECTOR, true);
    for (String button : new String[] {CANCEL, OK}) {
      // Cancel in the selector dialog makes open fail and OK makes it succeed; the OK choice also
      // marks the descriptor as preferred, as the next check shows.
      assertEquals(button == OK, open(conn, "ConnectionSelectorDialog", click(button)));
    }
    assertTrue(cfg.getBoolean(VAR_CONNECTION_PREFERRED, false));
    mgr.disconnect(conn);

    for (Class<?> type : new Class<?>[] {OracleConnector.class, SqlServerConnector.class}) {
      ConnectionDescriptor l = descriptor(type);
      // Oracle and SQL Server are refused with a "cannot be used" message, and afterwards seen
      // holds the descriptor's name.
      assertFalse(open(connection(l), "cannot be used", click(OK)));
      assertTrue(seen.contains(l.getName(null)));
    }
  }

  /** Disconnect ends the connection, session and keep-alive job; twice is harmless. */
  @Test
  @Timeout(60)
  void disconnect() throws Exception {
    ConnectionDescriptor d = database(descriptor(EmbeddedConnection.class));
    d.getConfig().set(VAR_CONNECTION_KEEPALIVE, true);
    DatabaseConnection conn = connection(d);
    assertTrue(open(conn, UPDATE, click(YES)));
    assertNotNull(keepAlive(d));
    // The disconnect runs on the event dispatch thread. It ends the connection, the session and
    // the keep-alive job, and a second call still returns true.
    assertTrue(onEdt(() -> mgr.disconnect(conn)));
    assertFalse(conn.isConnected());
    assertNull(conn.getSession());
    assertNull(keepAlive(d));
    assertTrue(mgr.disconnect(conn));
  }
}
