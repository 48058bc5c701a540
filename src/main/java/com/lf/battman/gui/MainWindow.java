/*
 * Builds the application's main frame and is where other code reaches its desktop, status bar and
 * connection browser. The constructor lays out the split pane, registers the panels and installs
 * the Data menu, in which each item runs one static editor call. refresh, setEmbeddedRunning and
 * updateStatus push state back into the browser, the session list and the status bar.
 * setEmbeddedRunning ends in refresh on every call, so the browser and the session panel are both
 * brought up to date each time.
 */
package com.lf.battman.gui;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.db.battery.BatteryQueries;
import com.lf.battman.db.battery.DeviceQueries;
import com.lf.battman.db.battery.LocationDao;
import com.lf.battman.db.battery.MeasurementData;
import com.lf.battman.db.battery.OrganizationDao;
import com.lf.battman.db.battery.SysConfigDao;
import com.lf.battman.db.battery.SysUserDao;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.docking.Desktop;
import com.lf.commons.docking.StatusBar;
import com.lf.commons.docking.output.OutputWindow;
import com.lf.commons.docking.windows.UpdateLogWindow;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;
import com.lf.commons.ui.browser.ConnectionBrowser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;

/**
 * The main window: the connection browser on the left, the desktop with its panels (sessions,
 * output, update log) and status bar on the right, and the Data menu opening the editors.
 */
public class MainWindow extends JFrame {

  /** Row-state mask the editors open with: active and inactive rows. */
  private static final int ROW_STATES = 3;

  /**
   * The desktop owns the status bar that getStatusBar, setEmbeddedRunning and updateStatus write
   * to.
   */
  private final Desktop desktop = new Desktop();
  private final ConnectionBrowser browser = new ConnectionBrowser();
  /**
   * The same instance is added to the desktop as a panel, brought to the front by resetView and
   * pruned by refresh.
   */
  private final SessionManager sessionManager = new SessionManager();
  /**
   * The last state passed to setEmbeddedRunning; it starts false, so a first call with false shows
   * no message.
   */
  private boolean embeddedRunning;

  @LocalizedTexts(texts = {
      @LocalizedText(key = "TITLE", text = "Battery Manager"),
      @LocalizedText(key = "OUTPUT", text = "Output"),
      @LocalizedText(key = "UPDATE_LOG", text = "Update Log"),
      @LocalizedText(key = "DATA", text = "Data"),
      @LocalizedText(key = "BATTERIES", text = "Batteries"),
      @LocalizedText(key = "MYBATTERIES", text = "My Batteries"),
      @LocalizedText(key = "DEVICES", text = "Devices"),
      @LocalizedText(key = "LOCATIONS", text = "Locations"),
      @LocalizedText(key = "ORGANIZATIONS", text = "Organizations"),
      @LocalizedText(key = "SERVICE_CONFIG", text = "Service Configuration"),
      @LocalizedText(key = "USERS", text = "Users"),
      @LocalizedText(key = "MEASUREMENTS", text = "Measurement Data"),
      @LocalizedText(key = "NEW_MEASUREMENTS", text = "New Measurement Series"),
      @LocalizedText(key = "EMBEDDED_RUNNING", text = "Embedded database running"),
      @LocalizedText(key = "EMBEDDED_STOPPED", text = "Embedded database stopped"),
      @LocalizedText(key = "COUNTS",
          text = "%name%: %count% batteries in prevention (%pweight% g), total weight %tweight% g")})
  public MainWindow() {
    super(text("TITLE"));
    desktop.addPanel(new OutputWindow(text("OUTPUT")));
    desktop.addPanel(new UpdateLogWindow(text("UPDATE_LOG")));
    desktop.addPanel(sessionManager);
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, browser, desktop);
    // Gives the connection browser 280 pixels of the width, and the desktop takes the rest.
    split.setDividerLocation(280);
    getContentPane().add(split);
    setJMenuBar(createMenuBar());
    // Closing the frame does not dispose it; the window listener below passes the decision to
    // AppContext's exit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        AppContext.getInstance().exit();
      }
    });
    setSize(1100, 700);
    setLocationRelativeTo(null);
  }

  private static String text(String key) {
    return AppContext.getText(MainWindow.class, key);
  }

  /** The Data menu: each editor on all rows of its table. */
  private JMenuBar createMenuBar() {
    JMenu data = new JMenu(text("DATA"));
    // These editors get no ids (null) and the mask ROW_STATES; only the device editor is handed
    // the connector explicitly, taken from ConnectionHolder.
    item(data, "BATTERIES", () -> BatteryQueries.editBatteryData(null, ROW_STATES, null));
    item(data, "MYBATTERIES", () -> BatteryQueries.editMyBatteryData(null, ROW_STATES, null));
    item(data, "DEVICES", () -> DeviceQueries.openDeviceEditor(ConnectionHolder.getConnector(),
        null, ROW_STATES, null));
    item(data, "LOCATIONS", () -> LocationDao.runLocationEdit(null, ROW_STATES, null));
    item(data, "ORGANIZATIONS", () -> OrganizationDao.saveOrganizations(null, ROW_STATES, null));
    item(data, "SERVICE_CONFIG", () -> SysConfigDao.saveServiceConfig(null, ROW_STATES, null));
    item(data, "USERS", () -> SysUserDao.editUsers(null, ROW_STATES, null));
    // The two measurement entries differ only in the boolean: false opens existing series, and
    // true opens the editor for a new series.
    item(data, "MEASUREMENTS", () -> MeasurementData.runDataEditor(null, 0, null, false, null));
    item(data, "NEW_MEASUREMENTS", () -> MeasurementData.runDataEditor(null, 0, null, true, null));
    JMenuBar bar = new JMenuBar();
    bar.add(data);
    return bar;
  }

  private static void item(JMenu menu, String key, Runnable action) {
    JMenuItem item = new JMenuItem(text(key));
    // Menu actions run on the Swing event dispatch thread, as any ActionListener does.
    item.addActionListener(e -> action.run());
    menu.add(item);
  }

  public Desktop getDesktop() {
    return desktop;
  }

  public StatusBar getStatusBar() {
    return desktop.getStatusBar();
  }

  public ConnectionBrowser getConnectionBrowser() {
    return browser;
  }

  /** Updates the browser and drops closed sessions. */
  public void refresh() {
    browser.refresh();
    sessionManager.refresh();
  }

  /** Shows a change of the embedded database's state (the last message stays otherwise). */
  public void setEmbeddedRunning(boolean running) {
    // Only a change of state shows a message, for 5000 ms; the field is updated and refresh runs
    // on every call.
    if (running != embeddedRunning) {
      getStatusBar().showMessage(text(running ? "EMBEDDED_RUNNING" : "EMBEDDED_STOPPED"),
          MessageType.INFO, 5000);
    }
    embeddedRunning = running;
    refresh();
  }

  /** Shows the battery counts and weights of the connection in the status bar. */
  public void updateStatus(DatabaseConnection conn, int count, int preventionWeight,
      int totalWeight, boolean warn) {
    String name = AppContext.getInstance().getDatabaseManager().getDisplayName(conn);
    // formatText pairs placeholders and values by position, so both arrays must stay in the same
    // order; with count 3, pweight 120 and tweight 900 the line reads "name: 3 batteries in
    // prevention (120 g), total weight 900 g".
    getStatusBar().setInfo(AppContext.formatText(MainWindow.class, "COUNTS",
        new String[] {"%name%", "%count%", "%pweight%", "%tweight%"},
        new String[] {name, String.valueOf(count), String.valueOf(preventionWeight),
            String.valueOf(totalWeight)}));
  }

  /** Brings the sessions panel to the front. */
  public void resetView() {
    desktop.showPanel(sessionManager);
  }
}
