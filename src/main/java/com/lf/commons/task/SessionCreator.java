package com.lf.commons.task;

import com.lf.battman.core.DatabaseManager;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.docking.windows.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * The job that opens sessions: it adds a session for each connection through the session factory.
 * The callers connect (or deliberately leave unconnected) the connections before the task runs.
 */
public class SessionCreator implements Task.Job {

  private final Vector dbs;
  private final Vector conns;
  private final DatabaseManager manager;
  private final SessionFactory factory;
  private final List<DatabaseConnection> sessions = new ArrayList<DatabaseConnection>();

  private SessionCreator(Vector dbs, Vector conns, DatabaseManager manager, SessionFactory factory) {
    this.dbs = dbs;
    this.conns = conns;
    this.manager = manager;
    this.factory = factory;
  }

  /** A task opening a session for each descriptor in dbs with the connection at the same index. */
  public static Task createTask(Vector dbs, Vector conns, DatabaseManager manager,
      SessionFactory factory, boolean monitor, ImageIcon icon, SessionManager sessionManager,
      String helpId, boolean interactive, int timeout) {
    return new Task("Opening database sessions", icon, helpId,
        new SessionCreator(dbs, conns, manager, factory));
  }

  @Override
  public boolean execute(Task task) {
    for (int i = 0; i < conns.size() && !task.isCancelled(); i++) {
      ConnectionDescriptor db = (ConnectionDescriptor) dbs.get(i);
      DatabaseConnection conn = (DatabaseConnection) conns.get(i);
      String name = db.getName("?");
      task.setMessage(name);
      factory.create(task.getTitle(), conn, name, conn.displayName(conn.getConnectionUrl()),
          manager.getUserName(conn), "USER_RO".equals(manager.getUserRole(conn)));
      synchronized (sessions) {
        sessions.add(conn);
      }
    }
    return !task.isCancelled();
  }

  /** The connections of the sessions opened so far. */
  public DatabaseConnection[] getSessions() {
    synchronized (sessions) {
      return sessions.toArray(new DatabaseConnection[0]);
    }
  }
}
