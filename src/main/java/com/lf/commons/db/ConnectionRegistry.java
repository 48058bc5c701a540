package com.lf.commons.db;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Describes every connection opened through DbUtils.openConnection. Entries go away when their
 * connection is garbage collected; closed connections stay listed as not open.
 */
public class ConnectionRegistry {

  private static final Map<Connection, ConnectionDef> defs =
      Collections.synchronizedMap(new WeakHashMap<Connection, ConnectionDef>());

  private ConnectionRegistry() {
  }

  public static ConnectionDef register(Connection conn, String jdbcUrl) {
    ConnectionDef def = new ConnectionDef(conn, jdbcUrl);
    defs.put(conn, def);
    return def;
  }

  public static ConnectionDef find(Connection conn) {
    return (conn == null) ? null : defs.get(conn);
  }
}
