package com.lf.commons.db;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import com.lf.commons.config.Configuration;
import com.lf.commons.config.Configurations;
import com.lf.commons.connection.ConnectionHandler;
import com.lf.commons.task.Task;

/**
 * Keeps what a program knows about its databases: the schemas, the connector prototypes (one per
 * connection class), the servers, the connection descriptors by id and the connections made from
 * them.
 */
public abstract class AbstractDatabaseManager implements ConnectionHandler {

  /** The connection descriptors by id, in the order they were added. */
  protected final Map<String, ConnectionDescriptor> connections =
      new LinkedHashMap<String, ConnectionDescriptor>();

  private final Map<String, DatabaseConnection> connectors =
      new LinkedHashMap<String, DatabaseConnection>();

  private final List<DatabaseServer> servers = new ArrayList<DatabaseServer>();

  private final List<String> schemaNames = new ArrayList<String>();

  /** The last connection made for or registered with each descriptor id. */
  private final Map<String, DatabaseConnection> active =
      new LinkedHashMap<String, DatabaseConnection>();

  /** The descriptor each connection was made from (weak; connections have identity equality). */
  private final Map<DatabaseConnection, ConnectionDescriptor> origins =
      new WeakHashMap<DatabaseConnection, ConnectionDescriptor>();

  protected AbstractDatabaseManager() {
  }

  // ---- schemas

  /**
   * Registers a schema with the name it has on the server (null: the same) and a table pattern.
   * Nothing needs them: the names on a server come from each descriptor's PARAM_DB_SCHEMAS, and
   * the schemas the program uses from addSchema.
   */
  protected void registerSchema(String name, String mappedName, String tablePattern) {
  }

  /** Adds a schema to the schemas the program uses. */
  protected synchronized void addSchema(String name) {
    if (!schemaNames.contains(name)) {
      schemaNames.add(name);
    }
  }

  /** The schemas the program uses, in the order added. */
  public synchronized String[] getSchemaNames() {
    return schemaNames.toArray(new String[0]);
  }

  // ---- connectors

  /** Registers the prototype of a connection class; a later one of the same class replaces it. */
  protected synchronized void registerConnector(DatabaseConnection prototype) {
    if (prototype != null) {
      connectors.put(prototype.getClass().getName(), prototype);
    }
  }

  /** The prototype registered for the connection class name, or null. */
  public synchronized DatabaseConnection getConnector(String type) {
    return type != null ? connectors.get(type) : null;
  }

  /** The class names of the registered connection prototypes. */
  public synchronized String[] getConnectorTypes() {
    return connectors.keySet().toArray(new String[0]);
  }

  // ---- servers

  protected synchronized void registerServer(DatabaseServer server) {
    servers.add(server);
  }

  /** The first server of the type (the connection class name it serves), or null. */
  protected synchronized DatabaseServer getServer(String type) {
    for (DatabaseServer s : servers) {
      if (s.getType().equals(type)) {
        return s;
      }
    }
    return null;
  }

  protected synchronized DatabaseServer[] getServers(String type) {
    List<DatabaseServer> list = new ArrayList<DatabaseServer>();
    for (DatabaseServer s : servers) {
      if (s.getType().equals(type)) {
        list.add(s);
      }
    }
    return list.toArray(new DatabaseServer[0]);
  }

  protected synchronized DatabaseServer[] getAllServers() {
    return servers.toArray(new DatabaseServer[0]);
  }

  // ---- descriptors and connections

  /** Adds (or replaces) the connection descriptor under id. */
  public synchronized void addConnection(String id, ConnectionDescriptor descriptor) {
    connections.put(id, descriptor);
  }

  public synchronized ConnectionDescriptor getDescriptorById(String id) {
    return id != null ? connections.get(id) : null;
  }

  public synchronized ConnectionDescriptor[] getDescriptors() {
    return connections.values().toArray(new ConnectionDescriptor[0]);
  }

  /**
   * The descriptor conn was made from; for a connection made elsewhere, the descriptor of the
   * same connection class and database name, else the first of that class; null if none.
   */
  public synchronized ConnectionDescriptor getDescriptor(DatabaseConnection conn) {
    if (conn == null) {
      return null;
    }
    ConnectionDescriptor d = origins.get(conn);
    if (d != null) {
      return d;
    }
    String type = conn.getClass().getName();
    Properties p = conn.getProperties();
    String db = p != null ? p.getProperty(DatabaseConnection.PARAM_DB_NAME) : null;
    ConnectionDescriptor first = null;
    for (ConnectionDescriptor c : connections.values()) {
      if (type.equals(c.getType(null))) {
        if (db != null && db.equals(c.getConfig().get(DatabaseConnection.PARAM_DB_NAME, String.class, null))) {
          return c;
        }
        if (first == null) {
          first = c;
        }
      }
    }
    return first;
  }

  /** The name of the connection's descriptor, else the connection's URL with the password masked. */
  public String getDisplayName(DatabaseConnection conn) {
    ConnectionDescriptor d = getDescriptor(conn);
    String name = d != null ? d.getName(null) : null;
    return name != null ? name : conn.displayName(conn.getConnectionUrl());
  }

  /** Records a connection made elsewhere (the embedded one) for its descriptor. */
  protected synchronized void registerConnection(DatabaseConnection conn) {
    ConnectionDescriptor d = getDescriptor(conn);
    if (d != null) {
      active.put(d.getId(null), conn);
    }
  }

  /** The last connection made for or registered with the descriptor id, or null. */
  public synchronized DatabaseConnection findConnection(String id) {
    return id != null ? active.get(id) : null;
  }

  /**
   * Makes a new connection of the descriptor's type, through the constructor (Properties, manager)
   * of its registered prototype's class, with the descriptor's PARAM_ settings as properties.
   * It becomes the descriptor's connection. It is not connected: the callers connect it (connect
   * is not used).
   */
  protected DatabaseConnection createConnection(ConnectionDescriptor descriptor, boolean connect) {
    String type = descriptor.getType(null);
    DatabaseConnection prototype = getConnector(type);
    if (prototype == null) {
      throw new IllegalArgumentException("No connector registered for " + type);
    }
    Configuration params = new Configuration();
    Configurations.copyWithPrefix(descriptor.getConfig(), params, "PARAM_", false);
    Properties props = Configurations.toProperties(params);
    DatabaseConnection conn = newInstance(prototype.getClass(), props);
    synchronized (this) {
      origins.put(conn, descriptor);
      active.put(descriptor.getId(null), conn);
    }
    return conn;
  }

  private DatabaseConnection newInstance(Class<?> type, Properties props) {
    for (Constructor<?> c : type.getConstructors()) {
      Class<?>[] p = c.getParameterTypes();
      if (p.length == 2 && p[0] == Properties.class && p[1].isInstance(this)) {
        try {
          return (DatabaseConnection) c.newInstance(props, this);
        } catch (Exception e) {
          throw new IllegalStateException("Cannot create a connection of " + type.getName(), e);
        }
      }
    }
    throw new IllegalStateException(type.getName() + " has no constructor (Properties, manager)");
  }

  /** Marks the given descriptors as preferred (VAR_CONNECTION_PREFERRED) and the others not. */
  public synchronized void setPreferredConnections(ConnectionDescriptor[] preferred) {
    for (ConnectionDescriptor d : connections.values()) {
      boolean p = false;
      if (preferred != null) {
        for (ConnectionDescriptor q : preferred) {
          p |= (q == d);
        }
      }
      d.getConfig().set(ConnectionDescriptor.VAR_CONNECTION_PREFERRED, Boolean.valueOf(p));
    }
  }

  /**
   * The installed licence, which licensed connections (Oracle, SQL Server) need. This program
   * installs none, so it is null.
   */
  public Object getLicense() {
    return null;
  }

  /** Forgets the connections made from the descriptors. */
  @Override
  protected synchronized void finalize() {
    active.clear();
  }

  // ---- members the program's manager implements (the connection browser calls them)

  /** Creates and runs a session for the descriptor; null if none was created. */
  public abstract Task createSession(ConnectionDescriptor descriptor, boolean connect,
      boolean showSelector, boolean interactive, boolean monitor);

  /** Fills a new descriptor with the defaults of its type. */
  public abstract void applyDefaults(ConnectionDescriptor descriptor);

  /** Starts the database server of the type. */
  public abstract boolean startDatabase(String type);

  /** Stops the database server of the type; true when it was stopped. */
  public abstract boolean stopDatabase(String type);

  /** True when the server of the type is running. */
  public abstract boolean isConnected(String type);

  public abstract boolean testEmbeddedConnection();

  /** The name of the (application or database) user of the connection. */
  public abstract String getUserName(DatabaseConnection conn);
}
