package com.lf.battman.core;

import com.lf.battman.gui.MainWindow;
import com.lf.commons.core.CoreServices;
import com.lf.commons.core.Logger;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.gui.session.SessionMode;
import com.lf.commons.i18n.TextReader;
import com.lf.commons.task.Scheduler;
import com.lf.commons.unit.UnitManager;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** The program: its settings, folders, main window and database manager. */
public class AppContext {

  private static AppContext instance;

  private final AppSettings settings = new AppSettings();
  private final AppDirectories directories;
  private final Scheduler scheduler = new Scheduler();
  private final VersionInfo versionInfo = new VersionInfo();
  private final UpdateService updateService = new UpdateService();
  private final Hashtable<String, Dialog> dialogs = new Hashtable<String, Dialog>();
  private MainWindow mainWindow;
  private DatabaseManager databaseManager;

  private AppContext() {
    String home = System.getProperty("battman.home",
        System.getProperty("user.home") + File.separator + ".battman");
    directories = new AppDirectories(new File(home));
  }

  public static synchronized AppContext getInstance() {
    if (instance == null) {
      instance = new AppContext();
    }
    return instance;
  }

  /** Starts the program: reads the configuration, opens the main window and the databases. */
  public static void main(String[] args) throws Exception {
    AppContext context = getInstance();
    context.directories.loadConfiguration();
    // Sessions stored on exit come back at the next start unless the configuration says MANUAL
    CoreServices.setSetting("DatabaseSessionUnitMode", Integer.valueOf(context.directories
        .getConfiguration().getInt("DatabaseSessionUnitMode", SessionMode.RESTORE)));
    SwingUtilities.invokeLater(context::start);
  }

  private void start() {
    mainWindow = new MainWindow();
    databaseManager = new DatabaseManager();
    UnitManager.getInstance().register("DatabaseManager", databaseManager,
        directories.getConfiguration());
    mainWindow.setVisible(true);
    databaseManager.initialize();
  }

  /** Stores the units and the configuration file, stops the embedded database and ends. */
  public void exit() {
    try {
      UnitManager.getInstance().storeAll(directories.getConfiguration());
      directories.storeConfiguration();
      databaseManager.stopDatabase(EmbeddedConnection.class.getName());
    } catch (Exception e) {
      logException(e);
    }
    mainWindow.dispose();
    System.exit(0);
  }

  public AppSettings getSettings() {
    return settings;
  }

  public AppDirectories getDirectories() {
    return directories;
  }

  public MainWindow getMainWindow() {
    return mainWindow;
  }

  public DatabaseManager getDatabaseManager() {
    return databaseManager;
  }

  public Scheduler getScheduler() {
    return scheduler;
  }

  public VersionInfo getVersionInfo() {
    return versionInfo;
  }

  public UpdateService getUpdateService() {
    return updateService;
  }

  public java.util.logging.Logger getLogger() {
    return Logger.getLogger();
  }

  /** The name of the embedded database. */
  public String getDatabaseName() {
    return "battman";
  }

  /** True when dialogs may be shown (a display and not the service mode). */
  public boolean isInteractive() {
    return !GraphicsEnvironment.isHeadless() && !settings.isServiceMode();
  }

  public void decorate(JDialog dialog) {
    dialog.setLocationRelativeTo(mainWindow);
  }

  public static String getSql(Class cls, String key, Connector conn, boolean substitute) {
    return getInstance().getDatabaseManager().getSubstitutedSql(cls, key,
        (DatabaseConnection) conn, substitute);
  }

  /** The text declared for key on cls's constructors, or the key itself. */
  public static String getText(Class cls, String key) {
    String text = TextReader.getText(cls, key);
    return text != null ? text : key;
  }

  /** The text with each pattern (a regular expression) replaced by its value. */
  public static String formatText(Class cls, String key, String[] patterns, String[] values) {
    String text = getText(cls, key);
    for (int i = 0; i < patterns.length; i++) {
      text = text.replaceAll(patterns[i], Matcher.quoteReplacement(String.valueOf(values[i])));
    }
    return text;
  }

  /** Logs the event id with its values, e.g. "BATTMAN-0031 caller=X.y, message=...". */
  public static void logEvent(String id, Level level, String[] keys, String[] values) {
    StringBuilder sb = new StringBuilder(id);
    for (int i = 0; i < keys.length; i++) {
      sb.append(i == 0 ? " " : ", ").append(keys[i].replaceAll("[()%]", "")).append('=')
          .append(values[i]);
    }
    log(level, sb.toString());
  }

  public static void log(Level level, String message) {
    Logger.log(level, message);
  }

  public static void logException(Exception e) {
    Logger.logException(e);
  }

  public static void reportError(Exception e) {
    Logger.logException(e);
  }

  public static String getHelpId(String id) {
    return id;
  }

  /** Shows the dialog (modal dialogs return when closed) and keeps it under id. */
  public static void showDialog(String id, Dialog dialog) {
    getInstance().dialogs.put(id, dialog);
    dialog.setVisible(true);
  }

  public static void releaseDialog(String id) {
    Dialog dialog = getInstance().dialogs.remove(id);
    if (dialog != null) {
      dialog.dispose();
    }
  }
}
