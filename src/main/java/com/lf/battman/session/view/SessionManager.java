/*
 * Keeps the connected database connections shown as sessions, together with a parallel Swing list
 * model of their labels. addSession appends to both lists, refresh drops disconnected entries and
 * closeAll disconnects everything. The connection list is guarded by the object's monitor, while
 * label changes are queued on the event thread.
 */
package com.lf.battman.session.view;

import com.lf.battman.core.AppContext;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.docking.DockablePanel;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Dockable panel listing the open sessions, one per connected database connection. */
public class SessionManager extends DockablePanel {

  /**
   * Index i here and in labels name the same session; each change to one is mirrored in the other,
   * in the same order.
   */
  private final List<DatabaseConnection> sessions = new ArrayList<DatabaseConnection>();
  private final DefaultListModel<String> labels = new DefaultListModel<String>();

  @LocalizedTexts(texts = {@LocalizedText(key = "TITLE", text = "Sessions")})
  public SessionManager() {
    super(AppContext.getText(SessionManager.class, "TITLE"));
    add(new JScrollPane(new JList<String>(labels)), BorderLayout.CENTER);
  }

  /** The connections of the open sessions in the order they were added. */
  public synchronized DatabaseConnection[] getSessions() {
    return sessions.toArray(new DatabaseConnection[0]);
  }

  public synchronized void addSession(DatabaseConnection conn, String name, String desc) {
    sessions.add(conn);
    String label = name + " - " + desc;
    SwingUtilities.invokeLater(() -> labels.addElement(label));
  }

  /** Drops the sessions whose connection is no longer connected. */
  public synchronized void refresh() {
    // Walking backwards keeps the indices still to be visited valid: with sessions A, B, C where A
    // and C are disconnected, index 2 and then index 0 are removed from both lists.
    for (int i = sessions.size() - 1; i >= 0; i--) {
      if (!sessions.get(i).isConnected()) {
        sessions.remove(i);
        int index = i;
        SwingUtilities.invokeLater(() -> labels.remove(index));
      }
    }
  }

  /** Disconnects and removes every session. */
  public void closeAll() {
    // getSessions returns a copy, so disconnecting runs without holding the monitor.
    for (DatabaseConnection conn : getSessions()) {
      AppContext.getInstance().getDatabaseManager().disconnect(conn);
    }
    synchronized (this) {
      sessions.clear();
    }
    SwingUtilities.invokeLater(labels::clear);
  }
}
