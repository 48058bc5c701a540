/*
 * Follows the ConnectionDef that ConnectionRegistry keeps for a pooled Derby connection while it
 * is handed out, returned and finally removed when the pool cleans up its URL. getPoolRegistered
 * is TRUE while the connection is out, FALSE while it idles in the pool, and null once it has been
 * removed and closed. The debugPrint output is captured by swapping System.out and must show the
 * type, that state and the stack trace of the hand-out.
 */
package com.lf.commons.db;

import static org.junit.jupiter.api.Assertions.*;

import com.lf.commons.db.embedded.EmbeddedConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ConnectionDefTest {

  @Test
  void describesConnectionAndTracksPoolState() throws Exception {
    EmbeddedConnection db = ConnectionPoolTest.derby("defdb");
    ConnectionPool pool = db.getDefaultPool();
    Connection c = db.acquireConnection(pool);
    ConnectionDef def = ConnectionRegistry.find(c);

    // The name is the product name followed by the connection's hash code in hex, which tells
    // apart connections to the same database.
    assertEquals("Apache Derby [" + Integer.toHexString(c.hashCode()) + "]", def.getName());
    assertEquals(ConnectionDef.describe(c), def.toString());
    assertEquals(db.getConnectionUrl(), def.getJdbcUrl());
    assertNotNull(def.getIcon());
    assertTrue(def.isOpen());
    assertEquals(Boolean.TRUE, def.getPoolRegistered());

    db.releaseConnection(c, pool);
    assertEquals(Boolean.FALSE, def.getPoolRegistered());

    pool.cleanupFor(db.getConnectionUrl());
    assertNull(def.getPoolRegistered());
    assertFalse(def.isOpen());

    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush is on so the buffer holds all the text when it is read; System.out is restored in
    // finally even if printing fails.
    System.setOut(new PrintStream(buf, true));
    try {
      def.debugPrint();
    } finally {
      System.setOut(out);
    }
    String text = buf.toString();
    assertTrue(text.contains("type:           " + c.getClass().getName()), text);
    assertTrue(text.contains("poolRegistered: null"), text);
    assertTrue(text.contains("open:           false"), text);
    assertTrue(text.contains("ConnectionPool.getConnection"), "stack trace of the hand-out");
  }

  @AfterAll
  static void dropDatabases() throws Exception {
    TestFolders.drop();
  }
}
