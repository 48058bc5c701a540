/*
 * Lists the connection descriptors of a database manager in a Swing panel and acts on the selected
 * one through a grid of buttons. Each button runs its action and then calls refresh, which reloads
 * the descriptors on the event thread and restores the selection by id. Connecting, disconnecting
 * and pushing edited parameters all go through the first registered ConnectionHandler. Sessions,
 * new connections and the embedded database go through the manager. New and existing descriptors
 * are edited in a two-column table whose rows are written back into the descriptor's Configuration
 * when confirmed.
 */
package com.lf.commons.ui.browser;

import com.lf.commons.config.Configuration;
import com.lf.commons.connection.ConnectionHandler;
import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The connection descriptors of a database manager with the actions Connect, Disconnect, New
 * Session, New Connection, Edit (its PARAM_ parameters) and Start/Stop of the embedded database.
 */
public class ConnectionBrowser extends JPanel {

  /**
   * Key passed to the manager to start, stop and test the embedded database.
   */
  private static final String EMBEDDED = EmbeddedConnection.class.getName();
  /**
   * These keys always head the edit table in this order, even when the configuration lacks them.
   */
  private static final String[] PARAMS = {DatabaseConnection.PARAM_DB_HOST,
      DatabaseConnection.PARAM_DB_PORT, DatabaseConnection.PARAM_DB_NAME,
      DatabaseConnection.PARAM_DB_USER, DatabaseConnection.PARAM_DB_USER_PWD};

  /**
   * Null until setDatabaseManager; refresh and updateActions check for this, and connectionOf is
   * only reached for listed items, which need a manager.
   */
  private AbstractDatabaseManager manager;
  private final DefaultListModel<ConnectionDescriptor> items = new DefaultListModel<>();
  private final JList<ConnectionDescriptor> list = new JList<>(items);
  private final List<ConnectionHandler> handlers = new ArrayList<>();
  /**
   * Declared before the buttons because button() adds each one here while the fields are
   * initialized in textual order, so the grid shows them in declaration order.
   */
  private final JPanel tools = new JPanel(new GridLayout(0, 2, 2, 2));
  private final JButton connect = button("Connect", this::connect);
  private final JButton disconnect = button("Disconnect", this::disconnect);
  private final JButton session = button("New Session", this::newSession);
  private final JButton create = button("New Connection", this::newConnection);
  private final JButton edit = button("Edit", this::edit);
  /**
   * The lambda reads manager when clicked, so a manager set later is used.
   */
  private final JButton start = button("Start DB", () -> manager.startDatabase(EMBEDDED));
  private final JButton stop = button("Stop DB", () -> manager.stopDatabase(EMBEDDED));
  public ConnectionBrowser() {
    super(new BorderLayout());
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList l, Object value, int index,
          boolean selected, boolean focus) {
        ConnectionDescriptor d = (ConnectionDescriptor) value;
        // Shows the name, or the id when there is no name, plus a marker while the connection is
        // open.
        String text = d.getName(d.getId("")) + (connectionOf(d) != null ? " (connected)" : "");
        return super.getListCellRendererComponent(l, text, index, selected, focus);
      }
    });
    list.addListSelectionListener(e -> updateActions());
    add(tools, BorderLayout.NORTH);
    add(new JScrollPane(list), BorderLayout.CENTER);
    setPreferredSize(new Dimension(260, 300));
    updateActions();
  }

  private JButton button(String text, Runnable action) {
    JButton b = new JButton(text);
    // Refreshing after every action updates the connected markers and the enabled buttons to the
    // new state.
    b.addActionListener(e -> {
      action.run();
      refresh();
    });
    tools.add(b);
    return b;
  }

  public void setDatabaseManager(AbstractDatabaseManager manager) {
    this.manager = manager;
    refresh();
  }

  /** Adds a handler; the first one connects and disconnects. */
  public void addConnectionHandler(ConnectionHandler handler) {
    handlers.add(handler);
  }

  /** Reads the descriptors again, keeping the selection. */
  public void refresh() {
    // The selection is read before clear(), which would drop it, and is restored by id afterwards.
    onEdt(() -> {
      String selection = getSelection();
      items.clear();
      for (ConnectionDescriptor d : manager != null ? manager.getDescriptors()
          : new ConnectionDescriptor[0]) {
        items.addElement(d);
      }
      // Already on the event thread here, so select runs at once, before updateActions.
      select(selection);
      updateActions();
    });
  }

  /** Selects the descriptor with this id or name. */
  public void select(String idOrName) {
    onEdt(() -> {
      // A null id loops zero times; with no match the list stays unselected after the clear.
      for (int i = 0; idOrName != null && i < items.size(); i++) {
        ConnectionDescriptor d = items.get(i);
        // The first item whose id or name equals the text wins.
        if (idOrName.equals(d.getId(null)) || idOrName.equals(d.getName(null))) {
          list.setSelectedIndex(i);
          return;
        }
      }
    });
  }

  private static void onEdt(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      // Off the event thread the work is queued, so a getSelection right after may still see the
      // old state.
      SwingUtilities.invokeLater(r);
    }
  }

  /** The id of the selected descriptor, or null. */
  public String getSelection() {
    ConnectionDescriptor d = list.getSelectedValue();
    return d != null ? d.getId(null) : null;
  }

  private DatabaseConnection connectionOf(ConnectionDescriptor d) {
    // A connection that exists but is not open counts as none.
    DatabaseConnection c = manager.findConnection(d.getId(null));
    return c != null && c.isConnected() ? c : null;
  }

  private void updateActions() {
    ConnectionDescriptor d = list.getSelectedValue();
    boolean connected = d != null && connectionOf(d) != null;
    // Connect and Disconnect need a handler, since both use handlers.get(0).
    connect.setEnabled(d != null && !connected && !handlers.isEmpty());
    disconnect.setEnabled(connected && !handlers.isEmpty());
    session.setEnabled(d != null);
    edit.setEnabled(d != null);
    create.setEnabled(manager != null);
    // Start and Stop are never enabled together.
    boolean running = manager != null && manager.isConnected(EMBEDDED);
    start.setEnabled(manager != null && !running);
    stop.setEnabled(running);
  }

  /** Connects the descriptor's connection, or opens a session when it has none yet. */
  private void connect() {
    ConnectionDescriptor d = list.getSelectedValue();
    DatabaseConnection c = manager.findConnection(d.getId(null));
    // A descriptor without a connection object gets a session instead.
    if (c == null) {
      newSession();
    } else {
      handlers.get(0).connect(c, true, null, false);
    }
  }

  private void disconnect() {
    handlers.get(0).disconnect(connectionOf(list.getSelectedValue()));
  }

  private void newSession() {
    manager.createSession(list.getSelectedValue(), true, false, true, false);
  }

  /** Asks for a connector type, applies its defaults and lets the user edit the parameters. */
  private void newConnection() {
    String[] types = manager.getConnectorTypes();
    Object type = JOptionPane.showInputDialog(this, "Connection type:", "New Connection",
        JOptionPane.QUESTION_MESSAGE, null, types, types.length > 0 ? types[0] : null);
    if (type == null) {
      return;
    }
    // A random UUID serves as the id, so the descriptor is new to the manager.
    String id = UUID.randomUUID().toString();
    ConnectionDescriptor d = new ConnectionDescriptor(id, new Configuration(), manager);
    d.getConfig().set(ConnectionDescriptor.VAR_CONNECTION_TYPE, type);
    // The default name is the text after the last dot, e.g. "x.y.PgConnector" gives "PgConnector";
    // without a dot lastIndexOf is -1 and the whole text is kept.
    d.getConfig().set(ConnectionDescriptor.VAR_CONNECTION_NAME,
        ((String) type).substring(((String) type).lastIndexOf('.') + 1));
    manager.applyDefaults(d);
    // Cancelling the dialog discards the descriptor, so nothing reaches the manager.
    if (editParameters(d)) {
      manager.addConnection(id, d);
      refresh();
      select(id);
    }
  }

  /** Edits the selected descriptor and applies the parameters to its connection. */
  private void edit() {
    ConnectionDescriptor d = list.getSelectedValue();
    DatabaseConnection c = manager.findConnection(d.getId(null));
    // Parameters reach the connection only when the edit was confirmed, a connection exists and a
    // handler is registered.
    if (editParameters(d) && c != null && !handlers.isEmpty()) {
      handlers.get(0).applyConnectionParams(c);
    }
  }

  /** A table of the name and the PARAM_ settings; true when confirmed. */
  private boolean editParameters(ConnectionDescriptor d) {
    Configuration cfg = d.getConfig();
    DefaultTableModel model = new DefaultTableModel(new Object[] {"Parameter", "Value"}, 0) {
      @Override
      public boolean isCellEditable(int row, int column) {
        // Only the value column is editable, so the keys written back stay the ones listed.
        return column == 1;
      }
    };
    // The name is a row like the parameters and is written back the same way.
    model.addRow(new Object[] {ConnectionDescriptor.VAR_CONNECTION_NAME, d.getName("")});
    List<String> keys = new ArrayList<>(List.of(PARAMS));
    // Other PARAM_ keys follow in sorted order, skipping those already listed.
    cfg.keys().stream().filter(k -> k.startsWith("PARAM_") && !keys.contains(k)).sorted()
        .forEach(keys::add);
    for (String k : keys) {
      // Missing values show as empty text.
      model.addRow(new Object[] {k, cfg.get(k, String.class, "")});
    }
    JTable table = new JTable(model);
    JScrollPane scroll = new JScrollPane(table);
    scroll.setPreferredSize(new Dimension(480, 240));
    if (JOptionPane.showConfirmDialog(this, scroll, d.getName(""), JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
      return false;
    }
    // Commits a cell still being edited when OK is pressed; otherwise that last edit would be
    // lost.
    if (table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }
    for (int i = 0; i < model.getRowCount(); i++) {
      // Every row is written back, including unchanged and empty values.
      cfg.set((String) model.getValueAt(i, 0), model.getValueAt(i, 1));
    }
    return true;
  }
}
