/*
 * Runs the shared battery query checks and the prevention count and weight sums against a
 * PostgreSQL server instead of the embedded database. Each run creates a database with a random
 * name through the admin URL. It builds the schema by executing every statement of every version
 * read from the postgresql.xml update script, then fills it with BatteryQueriesTest's data. The
 * finally block drops the database with force, so a failed run leaves nothing behind. The server
 * host comes from a system property and defaults to localhost.
 */
package com.lf.battman.db.battery;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.battman.TestDb;
import com.lf.battman.config.DbDefaults;
import com.lf.battman.core.AppContext;
import com.lf.battman.resource.ResourceLocator;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.postgresql.PostgreSqlConnector;
import com.lf.commons.db.update.DatabaseUpdate;
import com.lf.commons.db.TestFolders;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** On a server (PostgreSQL): the battery queries, the counts and weights. */
class ServerQueriesTest {

  static final String HOST = System.getProperty("battman.test.host", "localhost");
  static final String ADMIN = "jdbc:postgresql://" + HOST + ":5432/postgres";

  /**
   * Opens a short-lived connection as the postgres user with an empty password, runs one statement
   * and closes the connection by try-with-resources; create and drop database go through here
   * because they cannot run inside the test database.
   */
  static void execute(String url, String sql) throws Exception {
    try (Connection c = DriverManager.getConnection(url, "postgres", "")) {
      c.createStatement().execute(sql);
    }
  }

  @Test
  void queriesCountsAndWeightsOnPostgreSql() throws Exception {
    // The first 12 hex digits of a random UUID, with dashes removed, give a lower-case name that
    // is valid unquoted, so it can be concatenated into create and drop database.
    String name = "battman" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    execute(ADMIN, "create database " + name);
    // Called only for its side effect; the embedded connection it returns is not used.
    TestDb.create(); // the AppContext's manager
    Properties p = new Properties();
    p.setProperty(DatabaseConnection.PARAM_DB_HOST, HOST);
    p.setProperty(DatabaseConnection.PARAM_DB_NAME, name);
    p.setProperty(DatabaseConnection.PARAM_DB_USER, "postgres");
    PostgreSqlConnector conn = new PostgreSqlConnector(p, AppContext.getInstance().getDatabaseManager());
    try {
      // connect returns 0 on success; DbRulesTest expects 1 for a missing database.
      assertEquals(0, conn.connect(conn.getConnectionUrl()));
      DatabaseUpdate update = new DatabaseUpdate();
      try (InputStream in = ResourceLocator.class.getResourceAsStream("postgresql.xml")) {
        update.read(in);
      }
      try (Statement st = conn.getConnection().createStatement()) {
        // Versions are applied in the order getVersions returns them, with every statement of each
        // version, all on one Statement.
        for (int version : update.getVersions()) {
          for (String sql : update.getStatements(version)) {
            st.execute(sql);
          }
        }
      }
      BatteryQueriesTest.fill(conn);
      BatteryQueriesTest.checkQueries(conn);

      Connection db = conn.getConnection();
      assertEquals(0, MeasurementData.countPreventions(conn, db));
      TestDb.update(conn, "insert into BATTMANDATA.PREVENTION (PVMYID, PVBATTCOUNT, PVBATTWEIGHT) values (?, ?, ?)", 1, 2, 50);
      // One row was inserted with PVBATTCOUNT 2, so the result is a sum of battery counts, not a
      // row count.
      assertEquals(2, MeasurementData.countPreventions(conn, db));
      assertEquals(50, MeasurementData.sumPreventionWeight(conn, db));
      // Weights come per battery size from DbDefaults.WEIGHT_BY_SIZE, and the 50 of the prevention
      // row is not part of this total.
      assertEquals(27 + 12, MeasurementData.sumTotalWeight(conn, db, DbDefaults.WEIGHT_BY_SIZE)); // My1 (AA), O'Neil (AAA)
    } finally {
      conn.disconnect();
      // with (force) ends other sessions still open on the database, so the drop does not fail
      // because of them.
      execute(ADMIN, "drop database if exists " + name + " with (force)");
    }
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
