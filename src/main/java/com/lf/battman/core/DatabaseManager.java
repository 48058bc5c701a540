/*
 * Manages the application's database access: it registers the schemas, connector types and an
 * embedded server, restores and persists connection descriptors through the unit configuration,
 * and opens connections. Opening a connection covers license checks, an optional selector dialog,
 * the database and application-user logins, schema-version checks and updates, and keep-alive
 * scheduling. createSession and loadSessions open connections through connect and hand them to a
 * SessionCreator task, whose finish listener seeds dialog defaults and runs password changes on a
 * background thread. SQL text comes from getSql, which reads per-database configuration files
 * cached after first load and falls back to the class annotations. initialize behaves differently
 * depending on whether connections were already added before it runs, for example by
 * configureUnit.
 */
package com.lf.battman.core;

import com.lf.battman.config.DbDefaults;
import com.lf.battman.db.battery.MeasurementData;
import com.lf.battman.db.battery.SysConfigDao;
import com.lf.battman.db.battery.SysUserDao;
import com.lf.battman.dialogs.PrognosisDialogs;
import com.lf.battman.dialogs.WasteDialogs;
import com.lf.battman.gui.ConnectionDialogs;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.resource.ResourceLocator;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.Configurations;
import com.lf.commons.connection.ConnectionHandler;
import com.lf.commons.core.CoreServices;
import com.lf.commons.db.AbstractDatabaseManager;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DatabaseServer;
import com.lf.commons.db.DatabaseSession;
import com.lf.commons.db.DatabaseType;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.SqlConfiguration;
import com.lf.commons.db.SqlStatement;
import com.lf.commons.db.SqlStatements;
import com.lf.commons.db.audit.AuditTrail;
import com.lf.commons.db.audit.DeleteAuditor;
import com.lf.commons.db.audit.InsertAuditor;
import com.lf.commons.db.audit.UpdateAuditor;
import com.lf.commons.db.embedded.DatabaseWizard;
import com.lf.commons.db.embedded.DerbyProperties;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.db.embedded.EmbeddedServer;
import com.lf.commons.db.mariadb.MariaDbConnector;
import com.lf.commons.db.mssql.SqlServerConnector;
import com.lf.commons.db.mysql.MySqlConnector;
import com.lf.commons.db.oracle.OracleConnector;
import com.lf.commons.db.postgresql.PostgreSqlConnector;
import com.lf.commons.db.update.DatabaseUpdate;
import com.lf.commons.db.update.DatabaseUpdater;
import com.lf.commons.db.update.SchemaProps;
import com.lf.commons.docking.Desktop;
import com.lf.commons.docking.DockablePanel;
import com.lf.commons.docking.output.LogFilePanel;
import com.lf.commons.docking.output.OutputWindow;
import com.lf.commons.docking.windows.SessionFactory;
import com.lf.commons.docking.windows.UpdateLogWindow;
import com.lf.commons.gui.ConnectionSelectorDialog;
import com.lf.commons.gui.LoginDialog;
import com.lf.commons.gui.OptionDialog;
import com.lf.commons.gui.WindowUtils;
import com.lf.commons.gui.session.SessionMode;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;
import com.lf.commons.io.FileUtils;
import com.lf.commons.task.KeepAlive;
import com.lf.commons.task.RetryTasks;
import com.lf.commons.task.ScheduledTask;
import com.lf.commons.task.Scheduler;
import com.lf.commons.task.SessionCreator;
import com.lf.commons.task.Task;
import com.lf.commons.task.TaskManager;
import com.lf.commons.ui.Icons;
import com.lf.commons.ui.browser.ConnectionBrowser;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.unit.ConfigurableUnit;
import com.lf.commons.unit.UnitManager;
import com.lf.commons.util.Strings;
import com.lf.commons.util.Tools;
import com.lf.vfslib.net.VFSFileSystemManager;

import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Declares the two fallback statements that getSql returns when no per-database configuration
 * defines them. SYSSCHEMAPROP reads the key/value pairs that readSchemaProps uses for the version
 * check. KEEPALIVE has the condition 1=0, so it returns no rows and only exercises the connection.
 * resolveSql replaces the placeholder with the system table for each connection.
 */
@SqlStatements(
    statements = {@SqlStatement(
  id = "SYSSCHEMAPROP",
  sql = "select SPKEY, SPVALUE from %SYSSCHEMAPROP%",
  placeholder = "%SYSSCHEMAPROP%",
  table = "BATTMANSYS.SYSSCHEMAPROP",
  system = true), @SqlStatement(
    id = "KEEPALIVE",
    sql = "select SPKEY from %SYSSCHEMAPROP% where 1=0",
    placeholder = "%SYSSCHEMAPROP%",
    table = "BATTMANSYS.SYSSCHEMAPROP",
    system = true)})
public class DatabaseManager extends AbstractDatabaseManager implements ConnectionHandler, ConfigurableUnit {

  static {
    // Runs once at class load, before any embedded connection is built, so that the embedded
    // engine resolves database names and its log file relative to the application's database
    // directory; any exception leaves the system property unchanged.
    try {
      String s = AppContext.getInstance().getDirectories().getDatabaseDir().toString();
      System.getProperties().setProperty("derby.system.home", s);
    } catch (Exception e) {

    }

  }

  // Cache key for the generic SQL configuration loaded from sql.conf in the constructor;
  // loadSqlConfig copies this entry underneath each database-specific file it loads.
  public static final DatabaseType sqlDefaults = DatabaseType.DEFAULT;

  // Logical schema names; each connection maps them to physical names through setSchemaName, and
  // the embedded database maps each name to itself.
  public static final String SYS_SCHEMA_NAME = "BATTMANSYS";

  public static final String DATA_SCHEMA_NAME = "BATTMANDATA";

  // Login of the full-access user that startEmbeddedDatabase configures when it secures a newly
  // created embedded database; applyDefaults also passes it into the embedded default properties.
  public static final String ADMIN_USER_NAME = "lfadmin";

  // Cipher transformation that applyDefaults hands to EmbeddedConnection.createProperties when it
  // fills new embedded descriptors.
  public static final String CIPHER_TRANSFORMATION = "DES/CBC/NoPadding";

  // Both schemas together, passed to initSchemas, initUsers and the schema updater.
  public static final String[] SCHEMA_NAMES =
      new String[] {SYS_SCHEMA_NAME, DATA_SCHEMA_NAME};

  // Descriptor configuration key holding the last application login. It prefills the login dialog
  // and is overwritten on every confirmed attempt, even one that then fails the password check.
  public static final String LAST_LOGIN_KEY = "PARAM_DB_APP_USER_LAST_LOGIN";

  // Output tab and file for the embedded engine's log. Both are created once, on the first
  // successful start with an output window docked, and are kept for later starts because creation
  // checks for a null tab.
  protected LogFilePanel derbyLogTab = null;
  protected File derbyLogFile = null;

  // User tables keyed by DatabaseConnection, filled lazily by getMetadata and dropped for a
  // connection in disconnect.
  protected Hashtable metadataCache;
  // Parsed update scripts keyed by the normalized database type name.
  protected Hashtable updateCache;
  // SQL configurations keyed by database type. The default entry under sqlDefaults.id comes from
  // the constructor; other entries hold the defaults merged with a per-database file.
  protected Hashtable sqlConfigCache;

  /**
   * Creates a new DatabaseManager instance.
   */
  @LocalizedTexts(texts = {
      @LocalizedText(
          key = "DIALOG_TITLE",
          text = "Please Enter Password"),
      @LocalizedText(
          key = "DIALOG_SUBTITLE",
          text = "Connection %name% requires authentication"),
      @LocalizedText(
          key = "DESCRIPTION_PING",
          text = "Send PINGs to keep connection alive"),
      @LocalizedText(
          key = "DESCRIPTION_QUERY",
          text = "Query database to keep connection alive"),
      @LocalizedText(
          key = "UPDATE_ERROR_MSG",
          text = "<html>Error: The database could not be updated!<br>"
              + "Please check the troubleshooting section of the manual.</html>"),
      @LocalizedText(
          key = "UPDATE_ERROR_TITLE",
          text = "Database Update Error"),
      @LocalizedText(
          key = "CREATE_ERROR_MSG",
          text = "<html>Error: The database could not be created!<br>"
              + "Please check the troubleshooting section of the manual<br>"
              + "and restart creation functionality manually.</html>"),
      @LocalizedText(
          key = "CREATE_ERROR_TITLE",
          text = "Database Creation Error"),
      @LocalizedText(
          key = "CLIENT_ERROR_TITLE",
          text = "Client Configuration Error (%name%)"),
      @LocalizedText(
          key = "RECONNECT_SUCCESS",
          text = "Successfully reconnected after peer had died"),
      @LocalizedText(
          key = "CLIENT_ERROR_STATUS",
          text = "Session for %name% could not be created"),
      @LocalizedText(
          key = "INVALID_CONNECTION",
          text = "<html>Error: This connection cannot be used!<br>"
              + "Please install an appropriate license.</html>"),
      @LocalizedText(
          key = "MULTI_SESSIONS_NOT_ALLOWED",
          text = "Session for %name% could not be created,"
              + " a session for this connection already exists"),
      // Dialog title
      @LocalizedText(
          key = "SWITCH_DIALOG_TITLE",
          text = "Switch Database Dialog"),
      // Confirmation message
      @LocalizedText(
          key = "SWITCH_MSG",
          text = "<html>You are already connected to database %old%."
              + "<br>&nbsp;<br>Do you like to switch to the new database %new% now?"
              + "</html>"),
      // Confirm button
      @LocalizedText(
          key = "SWITCH_BUTTON",
          text = "Switch to %new%"),
      @LocalizedText(
          key = "DIALOG_APPUSER_SUBTITLE",
          text = "This application requires authentication")})
  public DatabaseManager() {

    // Skip initialization at design time
    if (Beans.isDesignTime()) {
      // Design-time instances return before any cache is created or any schema or connector is
      // registered, so all fields stay null.
      return;
    }

    AppContext context = AppContext.getInstance();

    AppSettings settings = context.getSettings();

    settings.isServiceMode();

    // Create default update script store cache
    updateCache = new Hashtable(0);

    // Create default SQL configuration store cache
    sqlConfigCache = new Hashtable(0);

    // Load default SQL configuration once
    try {
      // Loads the generic statements from the resource next to ResourceLocator. If reading fails,
      // the exception is swallowed and no default entry is cached.
      InputStream i = ResourceLocator.class.getResourceAsStream("sql.conf");
      SqlConfiguration l = new SqlConfiguration();
      l.load(i);
      i.close();
      sqlConfigCache.put(sqlDefaults.id, l);
    } catch (Exception e) {}

    // Table pattern shared by both schemas: tables starting with SEQ_, the schema property table,
    // and tables whose names start with SYSUPDATELOG, for example SYSUPDATELOGENTRY.
    final String PTN = "(^SEQ_.*$|^SYSSCHEMAPROP$|^SYSUPDATELOG.*$)";

    // Register system schema with patterns for tables to read
    super.registerSchema(SYS_SCHEMA_NAME, null, PTN);

    // Register data schema with patterns for tables to read
    super.registerSchema(DATA_SCHEMA_NAME, null, PTN);

    // Add the data schema
    super.addSchema(DATA_SCHEMA_NAME);

    // Add the system schema
    super.addSchema(SYS_SCHEMA_NAME);

    // Register the default connector of the application
    super.registerConnector(context.getDirectories().getDefaultConnector());

    // Register the embedded connection
    super.registerConnector(EmbeddedConnection.create());

    // Register the MySQL connections
    super.registerConnector(MySqlConnector.create());
    super.registerConnector(MariaDbConnector.create());

    // Register the Oracle connection
    super.registerConnector(OracleConnector.create());

    // Register the PostgreSQL connection
    super.registerConnector(PostgreSqlConnector.create());

    // Register the MS SQL Server connection
    super.registerConnector(SqlServerConnector.create());

    // Links the browser both ways: it asks this manager for connections and reports connection
    // events back to it as a ConnectionHandler. The constructor therefore needs the main window
    // and its browser to be available from AppContext.
    ConnectionBrowser browser = AppContext.getInstance().getMainWindow().getConnectionBrowser();
    browser.setDatabaseManager(this);
    browser.addConnectionHandler(this);

    // Create connection specific metadata cache
    metadataCache = new Hashtable(0);
  }

  @Override
  protected void finalize() {

    // The base class cleans up first; the local caches are cleared afterwards, each per-connection
    // table before the outer map.
    super.finalize();

    // Clean-up metadata cache
    Enumeration e = metadataCache.keys();
    while (e.hasMoreElements()) {
      ((Hashtable) metadataCache.get(e.nextElement())).clear();
    }
    metadataCache.clear();

    // Clean-up update script cache
    if (updateCache != null) {
      updateCache.clear();
    }

    // Clean-up SQL configuration cache
    if (sqlConfigCache != null) {
      sqlConfigCache.clear();
    }
  }


  // Registers the embedded server with a fresh embedded connection, then takes one of two paths.
  // With no connections yet, descriptors come from the service or the user source depending on
  // service mode and are added under their ids. Otherwise the stored browser selection is selected
  // again, the embedded database is restarted if the stored flag says it was running, and saved
  // sessions are restored. Both paths end with a view refresh.
  public void initialize() {

    AppContext context = AppContext.getInstance();
    Configuration config = context.getDirectories().getConfiguration();
    AppSettings settings = context.getSettings();
    MainWindow mainWindow = context.getMainWindow();

    // Register the embedded server
    ConnectionDescriptor[] descriptors;
    EmbeddedServer server = new EmbeddedServer();
    super.registerServer(server);
    // Built with the false flag, as in startEmbeddedDatabase and testEmbeddedConnection; only
    // createEmbeddedDatabase asks for the true variant.
    Properties p = ConnectionHolder.getEmbeddedProperties(this, false);
    server.setConnection(new EmbeddedConnection(p, this));
    // A non-empty set means descriptors were loaded earlier, for example from stored
    // configuration; only then are the selection, embedded state and sessions restored.
    if (super.connections.isEmpty()) {
      if (settings.isServiceMode()) {
        descriptors = ConnectionHolder.getServiceConnections(this);
      } else {
        descriptors = ConnectionHolder.getUserConnections(this);
      }
      if (descriptors != null) {
        for (int k = 0; k < descriptors.length; k++) {
          super.addConnection(descriptors[k].getId(null), descriptors[k]);
        }
      }
      // Refresh view after adding connections
      AppContext.getInstance().getMainWindow().refresh();
    } else {
      // Restore cached connection selection
      String s = (String) config.get("DatabaseManager:connections" + ".selection", String.class,
          null);
      if (s != null) {
        mainWindow.getConnectionBrowser().select(s);
      }
      // Start embedded database if necessary
      if (config.getBoolean("DatabaseManager:embedded" + ".running", false)) {
        this.startEmbeddedDatabase();
      }

      // Restore the stored sessions
      restoreSessions();

      // Refresh view
      AppContext.getInstance().getMainWindow().refresh();
    }
  }

  // Starts the embedded server, and first creates and secures the database when its directory does
  // not exist. Returns true at once if the server already runs, and false if the lock check
  // refuses an existing database. Otherwise it returns whether the last start or stop step left
  // the server running. If the wizard fails, the connection is still registered but the method
  // returns false.
  private boolean startEmbeddedDatabase() {

    AppContext context = AppContext.getInstance();
    AppDirectories directories = context.getDirectories();
    File f = directories.getDatabaseDir();
    MainWindow mainWindow = context.getMainWindow();

    // Connection started flag
    boolean running = false;

    // Setting for verbose trace logging
    boolean trace = Tools.isDebugEnabled() && context.getLogger().getLevel() == Level.CONFIG;

    // Retrieve the embedded server
    EmbeddedServer server = (EmbeddedServer) super.getServer(EmbeddedConnection.class.getName());

    // Returns before building new properties, so a running server keeps its current connection
    // object.
    if (server.isRunning()) {
      return true;
    }

    // Set properties for the embedded connection
    Properties p = ConnectionHolder.getEmbeddedProperties(this, false);
    EmbeddedConnection embedded = new EmbeddedConnection(p, this);
    server.setConnection(embedded);

    // Get the database URL
    String url = embedded.getConnectionUrl();
    // The embedded database uses the logical schema names unchanged as its physical names.
    embedded.setSchemaName(SYS_SCHEMA_NAME, SYS_SCHEMA_NAME);
    embedded.setSchemaName(DATA_SCHEMA_NAME, DATA_SCHEMA_NAME);

    // Use system-wide properties to activate locking
    Properties q = System.getProperties();
    // These are process-wide system properties, so they are set here before server.start below
    // boots the database.
    q.setProperty("derby.database.forceDatabaseLock", "true");

    // Use system-wide properties to activate logging
    if (trace) {
      // Severity level 0 lets every error reach the engine log, and query plans are written there
      // too; that log is the file shown in the output tab.
      q.setProperty("derby.stream.error.logSeverityLevel", "0");
      q.setProperty("derby.language.logQueryPlan", "true");
    }

    // Log the database directory
    AppContext.log(Level.CONFIG, "Using database directory " + f);

    // Determine the database name
    String n = (p.getProperty("PARAM_DB_NAME"));

    // Create or start the database
    File z = new File(f.toString() + File.separator + n);
    // The database lives in a subdirectory named by PARAM_DB_NAME under the database directory,
    // and a missing subdirectory selects the creation path.
    if (!z.exists()) {

      // The wizard creates the database with its own temporary server; only after it succeeds is
      // the new database secured and given its initial schema here.
      if (createEmbeddedDatabase()) {
        try {

          // Add authentication to administrative connection
          embedded.connect(url);
          // The settings below switch the database to database-only properties, built-in
          // authentication, a password for the admin user taken from the encryption-key parameter,
          // full access for that user, required authentication and SQL authorization; the stop and
          // restart that follows boots the database again with them in place.
          Connection c = embedded.getConnection();

          // User properties should be only mode
          DerbyProperties.set(c, "derby.database.propertiesOnly", "true");
          DerbyProperties.set(c, "derby.authentication.provider", "BUILTIN");
          DerbyProperties.set(c, "derby.user." + ADMIN_USER_NAME,
              p.getProperty("PARAM_DB_ENCRYPTION_KEY"));
          DerbyProperties.set(c, "derby.database.fullAccessUsers", ADMIN_USER_NAME);
          DerbyProperties.set(c, "derby.connection.requireAuthentication", "true");
          DerbyProperties.set(c, "derby.database.sqlAuthorization", "true");

          // Close this direct connection
          embedded.disconnect();

          // Stop database and immediately start it again
          running = server.stop();
          // Between stop and start, the window shows the embedded state as the inverse of the stop
          // result, so a successful stop shows it as not running.
          mainWindow.setEmbeddedRunning(!running);
          embedded.setProperties(ConnectionHolder.getEmbeddedProperties(this, false));
          running = server.start();
          mainWindow.setEmbeddedRunning(running);

        } catch (Exception e) {
          // A failure while securing the database is only logged, and the initial schema update
          // below still runs.
          AppContext.logException(e);
        }

        // Create the schema by an initial update
        embedded.connect(url);
        // Starts from empty schema properties because the fresh database has no recorded version
        // yet.
        SchemaProps props = new SchemaProps();
        boolean success = updateSchema(embedded, props);
        // On failure the connection is left open and an error is shown; only a successful update
        // disconnects.
        if (!success) {
          String fmt = AppContext.getText(DatabaseManager.class, "UPDATE_ERROR_MSG");
          ConnectionHolder.showError(AppContext.getText(DatabaseManager.class, "UPDATE_ERROR_TITLE"),
              fmt, null);
        } else {

          // Close connection after successful initial update
          embedded.disconnect();
        }
      }
    } else {
      // Database already exists, customize output
      String msg = "Database " + n + " already exists, starting database";
      AppContext.log(Level.CONFIG, msg);

      // Check the database lock file
      File l =
          new File(f + File.separator + n + File.separator + "db.lck");
      // checkLock inspects the engine's lock file with the main window as parent. A false result
      // returns without starting the server or registering the connection.
      boolean b =
          DerbyProperties.checkLock(l, WindowUtils.getWindow(context.getMainWindow()));
      if (b == false) {
        return false;
      } else {
        running = server.start();
        mainWindow.setEmbeddedRunning(running);
      }

    }

    // Both the create and the start path register the embedded connection here. Errors are
    // swallowed so that the start result is still returned.
    try {

      // Register embedded connection
      super.registerConnection(embedded);

      if (trace) {

        // Statement-text logging and lock monitoring are set through a separate JDBC connection,
        // which is closed right afterwards.
        Connection c = DbUtils.openConnection(url, embedded.getConnectionProperties(), null,
            embedded);

        // Set server logging property
        DerbyProperties.set(c, "derby.language.logStatementText", String.valueOf(trace));
        DerbyProperties.set(c, "derby.locks.monitor", String.valueOf(trace));
        c.close();
      }

    } catch (Exception e) {

    }

    // Show the Derby log file in the output window
    if (running && derbyLogTab == null) {
      // Only the first docked output window gets the tab, and nothing is added when none is
      // docked, so a later start can still try again.
      DockablePanel[] arr = context.getMainWindow().getDesktop().getPanels(OutputWindow.class);
      if (arr.length >= 1) {

        OutputWindow output = (OutputWindow) arr[0];

        // Create a JavaDB log file tab
        derbyLogFile =
            new File(f + File.separator + "derby.log");

        derbyLogTab = new LogFilePanel(derbyLogFile, null);
        String hp = AppContext.getHelpId(
            "COMMONS_HELP_ID_OUTPUT_WINDOW_LOGFILE_TAB");
        derbyLogTab.setHelpId(hp);
        output.addTab(derbyLogTab);

        // Register the panel at application directories bean
        directories.register("JavaDBLogFileTab", derbyLogTab);
      }
    }

    return running;
  }

  /**
   * Creates a new embedded database.
   */
  public boolean createEmbeddedDatabase() {

    // Runs the database wizard for a temporary server whose connection uses the creation variant
    // of the embedded properties, and reads the task status right after runTask returns.
    AppContext context = AppContext.getInstance();
    MainWindow mainWindow = context.getMainWindow();
    File f = context.getDirectories().getDatabaseDir();

    String name = context.getDatabaseName();

    AppContext.log(Level.CONFIG, "Creating embedded database " + name);

    EmbeddedServer server = new EmbeddedServer();
    Properties p = ConnectionHolder.getEmbeddedProperties(this, true);
    server.setConnection(new EmbeddedConnection(p, this));
    Task task = DatabaseWizard.createTask(
        null,
        AppContext.getHelpId("BATTMAN_HELP_ID_DATABASE_WIZARD"), server, true);

    // Open task dialog without clearing background
    context.getMainWindow().getDesktop().runTask(task, task.getIcon(), "DBCreatorTaskDialog", null);

    // Retrieve task status
    int status = task.getStatus();
    // On any status other than success, an error is shown, the temporary server is stopped and the
    // database directory is deleted; exceptions during this cleanup are ignored.
    if (status != Task.SUCCEEDED) {
      String fmt = AppContext.getText(DatabaseManager.class, "CREATE_ERROR_MSG");
      ConnectionHolder.showError(AppContext.getText(DatabaseManager.class, "CREATE_ERROR_TITLE"),
          fmt, null);
      try {
        // The window shows the embedded database as running only if stopping the temporary server
        // reports failure.
        mainWindow.setEmbeddedRunning(!server.stop());
        FileUtils.delete(f, false);
      } catch (Exception e) {

      }
    }
    return status == Task.SUCCEEDED;
  }


  // Sessions are reloaded only when the global DatabaseSessionUnitMode setting equals
  // SessionMode.RESTORE. Without the setting, MANUAL is assumed and nothing is restored.
  private void restoreSessions() {

    // Retrieve default configuration
    Configuration cfg = AppContext.getInstance().getDirectories().getConfiguration();

    // Restore pending sessions only in the corresponding unit mode
    if (((Integer) CoreServices.getSetting("DatabaseSessionUnitMode",
        Integer.valueOf(SessionMode.MANUAL))).intValue() == SessionMode.RESTORE) {
      loadSessions("DatabaseManager", cfg, "sessions");
    }
  }


  // The connection URL serves as the id that connect passes to conn.connect and displayName; a
  // null connection is rejected explicitly.
  public String getConnectionId(DatabaseConnection conn) {

    if (conn == null) {
      throw new NullPointerException();
    }

    return conn.getConnectionUrl();
  }


  // Opens conn and prepares its session, and returns true only after a successful connect, login
  // and optional schema check. It validates license and availability, optionally shows the
  // selector dialog, then loops: it retries while the database asks for credentials and ends on
  // success, on cancel, or on a failed connect that no retry rescues. On success a keep-alive job
  // is scheduled for this descriptor.
  @Override
  public boolean connect(
      DatabaseConnection conn, boolean withTransactions, Boolean showSelector,
      boolean checkAgain) {

    if (conn == null) {
      throw new NullPointerException();
    }

    // Clear the current session
    conn.setSession(null);

    boolean ok = false;
    // Embedded connections log in without the application-user option and update only their
    // password; every other type keeps appUser set.
    boolean appConn = conn instanceof EmbeddedConnection;
    String dialogTitle = AppContext.getText(DatabaseManager.class, "DIALOG_TITLE");
    String title = null;
    String msg = Strings.replace(AppContext.getText(DatabaseManager.class, "DIALOG_SUBTITLE"),
        "(%name%)", super.getDisplayName(conn));
    boolean pass = false;
    boolean appUser = !appConn;
    boolean anonymous = false;
    boolean saveCred = false;
    // In service mode no application-user dialog is shown, and the connection gets a session
    // without a user.
    boolean noUi = AppContext.getInstance().getSettings().isServiceMode();

    AppContext context = AppContext.getInstance();
    MainWindow mainWindow = context.getMainWindow();
    ServiceFactory fac = ServiceFactory.getInstance();
    EmbeddedServer server = (EmbeddedServer) super.getServer(EmbeddedConnection.class.getName());

    ConnectionDescriptor descriptor = super.getDescriptor(conn);
    String type = descriptor.getType(null);
    AppContext.log(Level.CONFIG, "available=" + descriptor.isAvailable() + ", valid="
        + descriptor.validate(super.getLicense(), this));

    // Prevent connecting licensed connections without valid license
    boolean valid = (type != null && descriptor.isAvailable()
        && descriptor.validate(super.getLicense(), this) == null);
    if (!valid) {
      String m0 = AppContext.getText(DatabaseManager.class, "INVALID_CONNECTION");
      title = AppContext.formatText(DatabaseManager.class, "CLIENT_ERROR_TITLE",
          new String[] {"(%name%)"}, new String[] {descriptor.getName("")});
      ConnectionHolder.showError(title, m0, null);
      return false;
    }

    // Open database selector only when requested
    if ((showSelector != null && showSelector)
        || (showSelector == null && descriptor.isSelectorEnabled(false))) {
      ConnectionSelectorDialog dlg =
          (ConnectionSelectorDialog) fac.getService(ServiceFactory.CONNECTION_SELECTOR);
      // The selector is a shared service instance; when it is already visible it is not reopened,
      // and connecting continues directly.
      if (!dlg.isVisible()) {
        dlg = ConnectionDialogs.showSelector(conn, dlg, true, checkAgain);
        int status = dlg.getStatus();
        // Statuses 1 and 2 continue and any other result, such as cancelling, returns false.
        // Status 2 together with checkAgain also creates sessions for every valid selected
        // descriptor below.
        if (status != 1 && status != 2) {
          return false;
        }

        // Set the selected connections as preferred
        setPreferredConnections(dlg.getSelection());

        // Apply new configuration to the connection
        Configuration saved = descriptor.getConfig();
        // Only the PARAM_ entries of the descriptor configuration become the connection's
        // properties, replacing whatever properties it had.
        Configuration config = new Configuration();
        Configurations.copyWithPrefix(saved, config, "PARAM_", false);
        conn.setProperties(Configurations.toProperties(config));
        mainWindow.refresh();

        // Select a single chosen connection in the browser
        ConnectionDescriptor[] selection = dlg.getSelection();
        if (selection != null && selection.length == 1) {
          String name0 = selection[0].getName(null);
          if (name0 != null) {
            context.getMainWindow().getConnectionBrowser().select(
                name0);
          }
        }
        // A null descriptor makes scheduleKeepAlive check every descriptor, because the selection
        // may have changed which connections are open.
        scheduleKeepAlive(null);

        // Create sessions for all selected connections
        if (status == 2 && checkAgain && selection != null && selection.length >= 1) {
          for (ConnectionDescriptor selected : selection) {
            if (selected.getType(null) != null && selected.isAvailable()
                && selected.validate(super.getLicense(), this) == null) {
              createSession(selected, true, false, true, true);
            } else {
              String m0 = AppContext.getText(DatabaseManager.class,
                  "INVALID_CONNECTION");
              title = AppContext.formatText(DatabaseManager.class, "CLIENT_ERROR_TITLE",
                  new String[] {"(%name%)"},
                  new String[] {selected.getName("")});
              ConnectionHolder.showError(title, m0, null);
            }
          }
        }
      }
    }

    try {
      // Each pass calls conn.connect. Status 0 is success. Status 2 asks for credentials and loops
      // after new ones are entered. Any other value counts as failure; if a retry then succeeds,
      // the loop connects again and runs the login and checks from the start.
      while (true) { // Reconnect loop

        String id = getConnectionId(conn);

        // Try to create a connection using the connector
        int status = conn.connect(id);
        if (status == 0) {

          // Initialize the schemas
          conn.initSchemas(SCHEMA_NAMES);

          // Initialize the users for all schemas
          conn.initUsers(SCHEMA_NAMES);

          // Log the URL for debugging
          String url = conn.displayName(id);
          AppContext.log(Level.CONFIG, "Connection established to " + url);

          // The labeled block lets a successful application login skip the default session: break
          // login leaves with the user's session already set.
          login: {
            // An application login is required only when the user table has entries and a UI is
            // allowed.
            if (SysUserDao.hasUsers(conn) && !noUi) {

              // Ask for application user until signed in or cancelled
              AtomicReference sessionRef = new AtomicReference();
              // The dialog repeats until a matching user signs in or it returns status 2. Status 1
              // with a failed password check shows it again, and status 2 disconnects and returns
              // false.
              int loginStatus;
              do {
                if (sessionRef.get() != null) {
                  break login;
                }
                loginStatus = promptAppUserLogin(conn, sessionRef);
                if (loginStatus == 1 && sessionRef.get() != null) {
                  conn.setSession((DatabaseSession) sessionRef.get());
                  break login;
                }
              }
              while (loginStatus != 2);
              disconnect(conn);
              return false;
            }

            // Create a session without application user
            UserSession s = new UserSession();
            // Without an application user the session carries only the service configuration, and
            // getUserRole then reports ADMIN for it.
            s.setServiceConfig(SysConfigDao.loadServiceConfig(conn));
            conn.setSession(s);
          }

          Connection c = conn.getConnection();
          // The schema version check runs only with withTransactions; createSession and
          // loadSessions both pass true.
          if (withTransactions) {
            // Validate schema version of initialized connection
            SchemaProps props = readSchemaProps(conn, c);
            String av = context.getVersionInfo().getSchemaVersion();
            String sv = props.getSchemaVersion();
            // A database without a recorded version is compared as "0". For example, an
            // application schema version "7" against "0" takes the update branch.
            if (sv == null) {
              sv = "0";
            }
            // Only exact string equality counts as up to date. Administrators may update after
            // confirming; other roles only trigger an update check when the stored schema is newer
            // than the application's.
            if (!sv.equals(av)) {
              if ("ADMIN".equals(getUserRole(conn))) {
                // A confirmation result of 1 declines the update and aborts connecting.
                if (ConnectionHolder.confirmSchemaUpdate(sv, av) == 1) {
                  disconnect(conn);
                  return false;
                }
                if (!updateSchema(conn, props)) {
                  // Abort connecting on error
                  String m0 = AppContext.getText(DatabaseManager.class, "UPDATE_ERROR_MSG");
                  ConnectionHolder.showError(AppContext.getText(DatabaseManager.class,
                      "UPDATE_ERROR_TITLE"), m0, null);
                  disconnect(conn);
                  return false;
                }
              } else if (ConnectionHolder.isNewerSchema(sv, av)) {
                context.getUpdateService().checkForUpdates(true, false);
              }
            } else {
              AppContext.log(Level.CONFIG, "Schema is up-to-date");
            }
          }

          // Store the password of the embedded connection
          if (appConn) {
            // The embedded password the database accepted is copied back into the descriptor
            // configuration, and storeUnit blanks it again when saving.
            descriptor = super.getDescriptor(conn);
            if (descriptor != null) {
              descriptor.getConfig().set("PARAM_DB_USER_PWD", conn.getPassword());
            }
          }

          // Three figures read from the measurement data over the same JDBC connection feed the
          // main window's status for this connection.
          int n = MeasurementData.countPreventions(conn, c);
          int preventionWeight = MeasurementData.sumPreventionWeight(conn, c);
          int totalWeight = MeasurementData.sumTotalWeight(conn, c, DbDefaults.WEIGHT_BY_SIZE);
          context.getMainWindow().updateStatus(conn, n, preventionWeight, totalWeight, false);

          // Set connection status
          ok = true;
          break;
        }

        // Status 2 means the database wants credentials. The dialog is prefilled with the stored
        // user; a result of 1 stores the entries in the connection properties and reconnects, and
        // any other result ends the loop with ok still false.
        if (status == 2) {

          // Read username and password
          String url = conn.displayName(id);
          AppContext.log(Level.CONFIG, "Authentication required for " + url);
          Properties dbp = conn.getProperties();
          LoginDialog loginDialog = DbUtils.createLoginDialog(
              WindowUtils.getWindow(mainWindow), dialogTitle, pass,
              appUser, anonymous, msg, saveCred, null);

          loginDialog.setUserName(dbp.getProperty("PARAM_DB_USER"));
          if (loginDialog.getResult() == 1) {

            // Update properties with new password and connect again
            String password = loginDialog.getPassword();
            // Embedded connections keep their user name and change only the password; other
            // connections also take the new user name and store the password on the descriptor.
            if (appConn) {
              dbp.setProperty("PARAM_DB_USER_PWD", password);
            } else {
              dbp.setProperty("PARAM_DB_USER", loginDialog.getUserName());
              dbp.setProperty("PARAM_DB_USER_PWD", password);
              descriptor.setPassword(password);
            }

            // Apply the new properties to the connection
            conn.setProperties(dbp);
            continue;
          }
          break;
        }

        String url = conn.displayName(id);
        AppContext.log(Level.CONFIG, "Connecting failed for " + url);

        // Retries use the descriptor timeout, 60 when unset; without retry enabled, ok stays false
        // and the loop ends.
        if (descriptor.isRetryEnabled(false)) {
          ok = retryConnect(conn, descriptor.getTimeout(60));
        }

        // Abort tries to create the connection now
        if (!ok) {
          break;
        }
      }
    } catch (Exception e) {
      // Exceptions are logged and the method continues with whatever ok held at that point.
      AppContext.logException(e);
    }

    // Apply the correct status for enabling the connect actions
    mainWindow.setEmbeddedRunning(server.isRunning());

    // Refresh view after updating the session
    AppContext.getInstance().getMainWindow().refresh();

    // Keep-alive is scheduled only for a connection that ended up open.
    if (ok) {
      // Add a keep-alive service to this connection
      scheduleKeepAlive(descriptor);
    }

    return ok;
  }

  // Shows the application login dialog and returns its result. On result 1 it records the login as
  // the last login and, only when the user exists and the password matches the stored hash, puts a
  // new session with that user and the service configuration into sessionRef. A mismatch or a
  // lookup failure leaves sessionRef empty, so connect shows the dialog again.
  private int promptAppUserLogin(
      DatabaseConnection conn, AtomicReference sessionRef) {

    // Retrieve the application context
    AppContext context = AppContext.getInstance();

    // Retrieve the localized form texts
    String title = AppContext.getText(DatabaseManager.class, "DIALOG_TITLE");
    String subtitle = AppContext.getText(DatabaseManager.class, "DIALOG_APPUSER_SUBTITLE");

    // Create the dialog window
    LoginDialog loginDialog = SysUserDao.createUserDialog(
        WindowUtils.getWindow(context.getMainWindow()), title, true, true, false,
        subtitle, false, null);

    // Look up the last login name for user convenience
    ConnectionDescriptor descriptor = getDescriptor(conn);
    if (descriptor != null) {
      String name = (String) descriptor.getConfig().get(LAST_LOGIN_KEY, String.class, null);
      if (name != null) {
        loginDialog.setUserName(name);
      }
    }

    // Show dialog with stored selection configuration
    String id = "ApplicationUserLoginDialog";
    // showDialog and releaseDialog must use the same id, and they bracket the modal dialog so that
    // its result can be read in between.
    AppContext.showDialog(id, loginDialog);
    int loginStatus = loginDialog.getResult();
    AppContext.releaseDialog(id);

    if (loginStatus == 1) {
      try {
        String login = loginDialog.getUserName();
        if (descriptor != null) {
          // Store current last login
          descriptor.getConfig().set(LAST_LOGIN_KEY, login);
        }
        char[] pwd = loginDialog.getPassword().toCharArray();
        // Load user entry by login name
        DataRecord user = SysUserDao.loadUserByLogin(conn, login);

        // Sign-in application user
        if ((user != null) &&
            SysUserDao.checkPassword(pwd, SysUserDao.getPwdHash(user))) {
          UserSession s = new UserSession();
          s.setUser(user);
          s.setServiceConfig(SysConfigDao.loadServiceConfig(conn));
          sessionRef.set(s);
        }
      } catch (Exception e) {
        AppContext.logException(e);
      }
    }

    return loginStatus;
  }

  // Synchronized on the manager. The session is cleared whatever disconnect returned. Keep-alive
  // is rescheduled only when disconnecting succeeded, which removes the job once the connection
  // reports not connected. The cached user table for the connection is dropped in every case.
  @Override
  public synchronized boolean disconnect(DatabaseConnection conn) {

    boolean status = conn.disconnect();
    conn.setSession(null);

    // Update the keep-alive service of this connection
    ConnectionDescriptor descriptor = super.getDescriptor(conn);
    if (status) {
      scheduleKeepAlive(descriptor);
    }

    // Refresh view after updating the session
    AppContext.getInstance().getMainWindow().refresh();

    // Remove cached user data for this session
    metadataCache.remove(conn);

    return status;
  }

  // Copies every PARAM_ entry of the descriptor configuration into the properties object from
  // conn.getProperties, overwriting keys of the same name and keeping all others. Without a
  // descriptor or configuration nothing is copied, and the result is true in every case.
  @Override
  public boolean applyConnectionParams(DatabaseConnection conn) {

    if (conn == null) {
      throw new NullPointerException();
    }

    ConnectionDescriptor descriptor = super.getDescriptor(conn);
    if (descriptor != null) {
      Configuration cfg = descriptor.getConfig();
      if (cfg != null) {
        Configuration cfg0 = new Configuration();
        Configurations.copyWithPrefix(cfg, cfg0, "PARAM_",
            false);
        Properties params = Configurations.toProperties(cfg0);
        Properties dbp = conn.getProperties();

        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          dbp.setProperty(key, params.getProperty(key));
        }

        cfg0.clear();
      }
    }

    // Refresh view after updating the session
    AppContext.getInstance().getMainWindow().refresh();

    return true;
  }


  // Failures to open are logged and reported as null, so callers have to check for null.
  @Override
  public Connection getConnection(DatabaseConnection conn, String url) {

    try {
      return conn.openConnection(url);
    } catch (Exception e) {
      AppContext.logException(e);
      return null;
    }
  }

  // Both strings must be plain integers, otherwise Integer.parseInt throws NumberFormatException.
  // For example, "12" against "9" gives true, while "1.2" throws.
  public boolean isNewerVersion(String av, String sv) {

    // Parse as version numbers
    int avalue = Integer.parseInt(av);
    int svalue = Integer.parseInt(sv);

    return (avalue > svalue);
  }

  // Runs the update task for conn with the script for its database type and reports whether the
  // task succeeded. The first docked update log window is shown first if it is hidden. Auditors
  // are passed only when the session enables insert auditing, and each then checks its own insert,
  // update or delete flag again.
  public boolean updateSchema(DatabaseConnection conn, SchemaProps props) {

    AppContext context = AppContext.getInstance();
    // loadUpdateScript throws IllegalArgumentException when no script matches the type, and that
    // exception is not caught here.
    DatabaseUpdate update = loadUpdateScript(conn.getDatabaseType());

    String id = AppContext.getHelpId(
        "COMMONS_HELP_ID_DATABASE_UPDATE_LOG_WINDOW");
    String[] includes = null;
    String[] excludes = null;

    // Ensure that the update log window is shown
    UpdateLogWindow logWindow = null;
    Desktop desktop = context.getMainWindow().getDesktop();
    DockablePanel[] arr = desktop.getPanels(
        UpdateLogWindow.class);
    if (arr.length >= 1) {
      logWindow = (UpdateLogWindow) arr[0];
      if (logWindow.isHidden()) {
        desktop.showPanel(logWindow);
      }
    }

    // Enable audit trail if configured for the session
    boolean audit = isAuditEnabled(conn);

    InsertAuditor insertAuditor = audit ? this::logChange : null;
    DeleteAuditor deleteAuditor = audit ? this::logDelete : null;
    UpdateAuditor updateAuditor = audit ? this::logUpdate : null;

    // Besides conn, props and the script, the task gets the schema property table, both schemas,
    // the two update log tables with their short codes, and the system schema that holds them.
    Task task = DatabaseUpdater.createBackgroundTask(
        null, id, conn, props, update, includes, excludes, context.getVersionInfo(),
        "SYSSCHEMAPROP", logWindow, SCHEMA_NAMES,
        true, insertAuditor, "SYSUPDATELOG",
        "SYSUPDATELOGENTRY", "UL",
        "UE", SYS_SCHEMA_NAME, deleteAuditor, updateAuditor);


    // Open task dialog without clearing background
    context.getMainWindow().getDesktop().runTask(task, task.getIcon(), "DBUpdaterTaskDialog", null);

    // Retrieve task status
    return (task.getStatus() == Task.SUCCEEDED);
  }


  // Rebuilds descriptors from keys of the form <s>:connections.<n>., with n counting from 1 up to
  // the stored count; for example, count 2 reads the entries .1. and .2. Entries without a
  // configuration or without VAR_CONNECTION_ID are skipped. The browser is then refreshed and the
  // stored selection restored.
  public void configureUnit(
      String s, Configuration config) {

    // Retrieve main view for updating the UI
    MainWindow mainWindow = AppContext.getInstance().getMainWindow();

    // Create available connections
    String p = s + ":connections";

    int count = config.getInt(p + ".count", 0);
    for (int i = 0; i < count; i++) {
      Configuration cfg = (Configuration) config.get(
          p + "." + (i + 1) + ".", Configuration.class, null);
      if (cfg != null) {
        // Determine the identifier for this connection
        String k =
            (String) cfg.get("VAR_CONNECTION_ID", String.class,
                null);
        if (k != null) {
          // Create connection record with loaded parameters
          ConnectionDescriptor conn = new ConnectionDescriptor(k, cfg, this);
          addConnection(k, conn);
        }
      }
    }

    ConnectionBrowser browser =
        mainWindow.getConnectionBrowser();
    browser.refresh();

    // Select the stored connection
    Runnable tx = () -> {
      String v = (String) config.get(
          p + ".selection", String.class, null);
      if (v != null) {
        browser.select(v);
      }
    };

    // Run on the event dispatch thread
    if (!SwingUtilities.isEventDispatchThread()) {
      // Selection touches Swing components, so callers off the event dispatch thread queue it with
      // invokeLater; on that thread it runs at once.
      SwingUtilities.invokeLater(tx);
    } else {
      tx.run();
    }
  }

  // Writes the layout that configureUnit reads, numbering descriptors from 1, plus the browser
  // selection, a flag telling whether any server was running, and the open sessions of the first
  // session manager.
  public void storeUnit(
      String s, Configuration config) {

    // Retrieve main view for reading the UI
    AppContext context = AppContext.getInstance();
    MainWindow mainWindow = context.getMainWindow();

    // Store available connection settings
    String def = s + ":connections";
    ConnectionDescriptor[] descriptors = getDescriptors();
    // The count is written first and matches the number of entries numbered below.
    config.set(def + ".count", descriptors.length);
    for (int i = 0; i < descriptors.length; i++) {
      String n = descriptors[i].getType("");
      Configuration cfg = new Configuration();
      // Passwords are blanked in a fresh Configuration filled from the descriptor, not in the
      // descriptor's own configuration.
      Configurations.copy(descriptors[i].getConfig(), cfg);
      // Clear password if it should not be stored
      if (!cfg.getBoolean("PARAM_DB_SAVE_USER_PWD",
          false)) {
        if (cfg.containsKey("PARAM_DB_USER_PWD")) {
          String v = (String) cfg.get("PARAM_DB_USER_PWD", String.class, "");
          if (!v.isEmpty()) {
            cfg.set("PARAM_DB_USER_PWD", "");
          }
        }
      }
      // Clear password for embedded connections
      if (n.equals(EmbeddedConnection.class.getName())) {
        cfg.set("PARAM_DB_USER_PWD", "");
      }
      // Each entry is stored under a key ending in its number and a dot, for example
      // <s>:connections.1., the same key configureUnit reads back.
      config.set(def + "." + (i + 1) + ".", cfg);
    }

    // Store selected connection
    config.set(def + ".selection",
        mainWindow.getConnectionBrowser().getSelection());

    // Store flag hinting for previously running embedded connection
    boolean embeddedRunning = false;

    // The flag becomes true if any registered server reports running, not only the embedded one.
    DatabaseServer[] servers = super.getAllServers();
    for (int i = 0; i < servers.length; i++) {
      if (servers[i].isRunning()) {
        embeddedRunning = true;
        break;
      }
    }
    config.set(
        s + ":embedded.running",
        embeddedRunning);

    // Store pending sessions into separate section
    DockablePanel[] arr =
        context.getMainWindow().getDesktop()
            .getPanels(SessionManager.class);
    // Only the first docked SessionManager is stored; without one no sessions are written.
    if (arr.length >= 1) {
      SessionManager sessions = (SessionManager) arr[0];
      DbUtils.storeSessions(s, config, sessions,
          "sessions");
    }
  }

  public void unitRegistered(
      UnitManager manager, String s) {
  }

  public void unitUnregistered(
      UnitManager manager, String s) {
  }

  public ConnectionDescriptor[] getServiceConnections() {

    return ConnectionHolder.getServiceConnections(this);
  }

  // True only when a server is registered under p and reports running; an unknown key gives false.
  public boolean isConnected(String p) {

    DatabaseServer server = super.getServer(p);
    return (server != null && server.isRunning());
  }

  // Starts the embedded database through startEmbeddedDatabase and shows its result in the
  // window's embedded state.
  public boolean startDatabase(String p) {

    MainWindow mainWindow = AppContext.getInstance().getMainWindow();

    boolean running = this.startEmbeddedDatabase();
    mainWindow.setEmbeddedRunning(running);

    return running;
  }

  // Returns the stop result; an unknown key returns false without touching the window.
  public boolean stopDatabase(String p) {

    MainWindow mainWindow = AppContext.getInstance().getMainWindow();

    DatabaseServer server = super.getServer(p);
    boolean running = false;
    if (server != null) {
      running = server.stop();
      mainWindow.setEmbeddedRunning(!running);
    }

    return running;
  }

  // Like the neighbouring lookups, an unregistered key gives false instead of throwing.
  public boolean isAvailable(String p) {

    DatabaseServer server = super.getServer(p);
    return (server != null && server.isAvailable());
  }

  public boolean isValid(String p) {

    DatabaseServer server = super.getServer(p);
    return (server != null && server.isValid());
  }

  public boolean isWritable(String p) {

    DatabaseServer server = super.getServer(p);
    return (server != null && server.isWritable());
  }

  public boolean authenticate(String p, String u, String pwd) {

    DatabaseServer server = super.getServer(p);
    return (server != null && server.authenticate(u, pwd));
  }

  // Only when exactly one embedded server is registered does it try a fresh embedded connection,
  // which it registers whatever the outcome. It returns true only for status 2, the value connect
  // treats as credentials required.
  public boolean testEmbeddedConnection() {

    if (super.getServers(EmbeddedConnection.class.getName()).length == 1) {

      Properties p = ConnectionHolder.getEmbeddedProperties(this, false);
      EmbeddedConnection embedded = new EmbeddedConnection(p, this);

      int s = embedded.connect(embedded.getConnectionUrl());
      super.registerConnection(embedded);
      embedded.getConnection();
      return (s == 2);

    } else {
      return false;
    }
  }

  // Opens a session for db and returns its creator task, or null when no session manager is
  // docked, db is null, a session for the same connection exists, the user declines switching, or
  // connecting fails. After confirmation, existing sessions are closed and an open connection for
  // db without a session is disconnected. A fresh connection is then created, optionally
  // connected, and handed to a SessionCreator task.
  public Task createSession(
      final ConnectionDescriptor db, final boolean connect, final boolean showSelector,
      final boolean interactive, final boolean monitor) {

    final MainWindow mainWindow = AppContext.getInstance().getMainWindow();

    final Desktop desktop =
        mainWindow.getDesktop();
    final SessionManager mgr = (SessionManager) desktop.getPanel(SessionManager.class);
    if (mgr == null) {
      return null;
    }

    final DatabaseManager dbMgr = AppContext.getInstance().getDatabaseManager();
    if (db == null) {
      return null;
    }

    AppContext.log(Level.CONFIG, com.lf.commons.util.CommonUtils.getCaller(false) + ": dbconn="
        + db.getName("?") + ", connect=" + connect);

    // Only one session per connection is allowed
    DatabaseConnection conn = Arrays.stream(mgr.getSessions()).filter(
        e -> Tools.isSame(e,
            dbMgr.findConnection(db.getId(""))))
        .findFirst()
        .orElse(null);
    // A matching session means this descriptor is already in use, so the method warns in the log
    // and status bar and returns null without closing anything.
    if (conn != null) {
      String name = super.getDisplayName(conn);
      String msg = AppContext.formatText(DatabaseManager.class,
          "MULTI_SESSIONS_NOT_ALLOWED", new String[] {"(%name%)"},
          new String[] {name});
      AppContext.log(Level.WARNING, msg);

      // Display warning in status panel
      desktop.getStatusBar().showMessage(msg, MessageType.WARNING, 15000);

      return null;
    }

    // Check whether session should be switched
    conn = Arrays.stream(mgr.getSessions()).findFirst().orElse(null);
    // Any remaining session belongs to another connection. Declining the switch returns null and
    // leaves it open; accepting closes all sessions.
    if (conn != null) {
      if (!confirmSwitch(conn, db)) {
        return null;
      }
      // Close pending sessions
      mgr.closeAll();
    }

    // Close the connection that was connected without a session
    conn = dbMgr.findConnection(db.getId(""));
    // The registered connection for db may be open without a session; it is closed so that the
    // private connection below is the only one in use.
    if (conn != null && conn.isConnected()) {
      disconnect(conn);
    }

    // Create new private connection from descriptor
    final DatabaseConnection newConn = super.createConnection(db, false);
    // The private connection takes the physical schema names configured on the descriptor.
    newConn.setSchemaName(SYS_SCHEMA_NAME, db
        .getSchemaName(SYS_SCHEMA_NAME));
    newConn.setSchemaName(DATA_SCHEMA_NAME, db
        .getSchemaName(DATA_SCHEMA_NAME));

    // Connecting here uses checkAgain false, so the selector cannot start further sessions from
    // this call.
    if (connect && !connect(newConn, true, Boolean.valueOf(showSelector), false)) {
      String name = super.getDisplayName(newConn);
      String msg = AppContext.formatText(DatabaseManager.class,
          "CLIENT_ERROR_STATUS", new String[] {"(%name%)"},
          new String[] {name});
      AppContext.log(Level.WARNING, msg);

      // Display warning in status panel
      desktop.getStatusBar().showMessage(msg, MessageType.WARNING, 15000);

      return null;
    }

    // Determine the timeout of this connection
    int timeout = db.getTimeout(60);

    // The factory passes each created session to ConnectionHolder.addSession for this session
    // manager.
    SessionFactory factory = (title, use, name, desc, desc2, readOnly) -> {
      return ConnectionHolder.addSession(mgr, use,
          name, desc, desc2, readOnly);
    };

    // Enqueue it as a task for instant synchronous monitoring
    Vector dbs = new Vector(1);
    // Both vectors have one element, so the descriptor and its connection are paired by position.
    dbs.addElement(db);
    Vector conns = new Vector(1);
    conns.addElement(newConn);
    ImageIcon icon = Icons.load(String.valueOf(AbstractDatabaseManager.class
        .getResource("/com/lf/commons/resource/data_16.png")));
    String helpId = AppContext.getHelpId(
        "COMMONS_HELP_ID_DATABASE_SESSION_WINDOW");
    // A timeout of 0 or below falls back to 60; for example, a descriptor timeout of -1 uses 60.
    Task task = SessionCreator.createTask(dbs, conns,
        this, factory, monitor, icon, mgr, helpId,
        true, timeout > 0 ? timeout : 60);
    task.addFinishListener(caller -> {

      if (caller.getStatus() == Task.SUCCEEDED) {

        // The follow-up work runs on its own thread so that the finish listener returns at once.
        // It resets the view and waits 3000 ms before creating the defaults.
        new Thread(() -> {
          try {

            mainWindow.resetView();

            Thread.sleep(3000L);

            // Dialog defaults are created only when this call connected the session.
            if (connect) {

              // Create prognosis parameters
              String id = "CustomDialogPrognosis";
              Configuration config = AppContext.getInstance().getDirectories().getConfiguration();
              PrognosisDialogs.createDefaults(newConn, id, config);

              // Create SoH degradation parameters
              WasteDialogs.createDefaults(newConn, "CustomDialogWaste", config);
            }

            // Password changes run for every session the creator produced, whether connect was
            // requested or not.
            ConnectionHolder.changePasswords(((SessionCreator) task.getJob()).getSessions(), this);

          } catch (Exception e) {
            AppContext.logException(e);
          }
        }, "[battman] Password Changer").start();
      }
    });

    // Submit task to queue for execution
    desktop.runTask(task, icon, "CreateSessionTaskDialog", null);

    return task;
  }


  // Restores the sessions stored under <s>:<key>, with indices 0 to count-1, each naming a
  // connection id and a connected flag. Either every stored session is restored or none: if any
  // connection fails to connect, or nothing is stored, the connections already opened are
  // disconnected and no task runs. A null s throws NullPointerException.
  public void loadSessions(
      String s, Configuration config, String key) {

    if (s == null) {
      throw new NullPointerException();
    }

    // Retrieve main view for updating the UI
    MainWindow mainWindow = AppContext.getInstance().getMainWindow();

    final Desktop desktop = mainWindow.getDesktop();
    final SessionManager mgr = (SessionManager) desktop.getPanel(SessionManager.class);

    String p = s + ":" + key;

    // Create sessions carrying a single timeout value
    Vector dbs = new Vector(1);
    Vector conns = new Vector(1);

    // The first non-zero descriptor timeout is used for the whole task; 0 means no timeout has
    // been taken yet.
    int timeout = 0;
    int count = config.getInt(p + ".count", 0);
    for (int i = 0; i < count; i++) {
      String n = (String) config.get(
          p + "." + i + ".connection", String.class, null);
      if (n != null) {
        final ConnectionDescriptor db = getDescriptorById(n);
        // The connected flag defaults to true; entries stored as false still get a connection
        // object, which is not connected.
        boolean connected =
            config.getBoolean(p + "." + i + ".connected", true);

        dbs.addElement(db);
        if (timeout == 0) {
          timeout = db.getTimeout(60);
        }
        boolean showSelector = db.isSelectorEnabled(false);

        // Either login or just add a session instance
        final DatabaseConnection newConn;
        newConn = super.createConnection(db, false);
        newConn.setSchemaName(SYS_SCHEMA_NAME, db
            .getSchemaName(SYS_SCHEMA_NAME));
        newConn.setSchemaName(DATA_SCHEMA_NAME, db
            .getSchemaName(DATA_SCHEMA_NAME));
        // Each connect may show its own selector if its descriptor enables one.
        if (connected && !connect(newConn, true, Boolean.valueOf(showSelector), false)) {
          String name = super.getDisplayName(newConn);
          String msg = AppContext.formatText(
              DatabaseManager.class, "CLIENT_ERROR_STATUS",
              new String[] {"(%name%)"}, new String[] {name});
          AppContext.log(Level.WARNING, msg);
          // Display warning in status panel
          desktop.getStatusBar().showMessage(msg, MessageType.WARNING, 15000);
        } else {
          conns.addElement(newConn);
        }
      }
    }

    // For example, three stored entries where the second fails to connect give dbs size 3 and
    // conns size 2, so the two open connections are closed.
    if (dbs.isEmpty() || dbs.size() != conns.size()) {
      // No session is restored: close the connections that were opened for them
      for (Object c : conns) {
        disconnect((DatabaseConnection) c);
      }
      return;
    }

    // Enqueue it as a task for instant synchronous monitoring
    SessionFactory factory = (title, use, name, desc, desc2, readOnly) -> {
      return ConnectionHolder.addSession(mgr, use,
          name, desc, desc2, readOnly);
    };
    ImageIcon icon = Icons.load(String.valueOf(AbstractDatabaseManager.class
        .getResource("/com/lf/commons/resource/data_16.png")));
    String helpId =
        AppContext.getHelpId("COMMONS_HELP_ID_DATABASE_SESSION_WINDOW");
    // Restored sessions are created without monitoring, while createSession takes the choice as an
    // argument.
    boolean monitor = false;
    Task task = SessionCreator.createTask(dbs, conns, this, factory,
        monitor, icon, mgr, helpId, true,
        timeout > 0 ? timeout : 60);
    task.addFinishListener(caller -> {

      if (caller.getStatus() == Task.SUCCEEDED) {
        new Thread(() -> {
          try {

            mainWindow.resetView();

            Thread.sleep(3000L);

            // dbs and conns have equal sizes here, so index i pairs them. Only connections that
            // are open get dialog defaults, and password changes then cover every created session.
            int iCount = dbs.size();
            for (int i = 0; i < iCount; i++) {
              final DatabaseConnection newConn =
                  (DatabaseConnection) conns.elementAt(i);
              if (newConn.isConnected()) {

                // Create prognosis parameters
                String id = "CustomDialogPrognosis";
                Configuration cfg = AppContext
                    .getInstance().getDirectories().getConfiguration();
                PrognosisDialogs.createDefaults(newConn, id, cfg);

                // Create SoH degradation parameters
                WasteDialogs.createDefaults(newConn, "CustomDialogWaste", cfg);
              }
            }

            ConnectionHolder.changePasswords(((SessionCreator) task.getJob()).getSessions(), this);

          } catch (Exception e) {
            AppContext.logException(e);
          }
        }, "[battman] Password Changer").start();
      }
    });

    // Submit task to queue for execution
    mgr.getDesktop().runTask(task, icon, "CreateSessionTaskDialog", null);
  }


  // Fills a descriptor configuration with defaults for its type, then adds a PARAM_DB_SCHEMAS
  // sub-configuration unless one exists. Embedded descriptors get full embedded properties with a
  // newly generated key passed in two places. Server types get their usual port, for example 1521
  // for the Oracle connector. Unknown types get no defaults.
  public void applyDefaults(ConnectionDescriptor descriptor) {

    // No database specific defaults known in this place,
    // except the port as the most used database parameter
    Properties defaults = new Properties();

    String type = descriptor.getType("");
    if (type.equals(EmbeddedConnection.class.getName())) {
      String name = AppContext.getInstance().getDatabaseName();
      String key = ConnectionHolder.generateKey();
      defaults = EmbeddedConnection.createProperties(name, ADMIN_USER_NAME, key, false,
          CIPHER_TRANSFORMATION, key);
    } else if (type.equals(MySqlConnector.class.getName())) {
      defaults.setProperty("PARAM_DB_PORT", "3306");
    } else if (type.equals(MariaDbConnector.class.getName())) {
      defaults.setProperty("PARAM_DB_PORT", "3306");
    } else if (type.equals(OracleConnector.class.getName())) {
      defaults.setProperty("PARAM_DB_PORT", "1521");
    } else if (type.equals(PostgreSqlConnector.class.getName())) {
      defaults.setProperty("PARAM_DB_PORT", "5432");
    } else if (type.equals(SqlServerConnector.class.getName())) {
      defaults.setProperty("PARAM_DB_PORT", "1433");
    }

    // Apply defaults to configuration if newly created
    if (!defaults.isEmpty()) {
      Configurations.copy(Configurations.fromProperties(defaults),
          descriptor.getConfig());
    }

    // Apply schemas to configuration if not present
    Configuration cfg = descriptor.getConfig();
    final String PARAM = "PARAM_DB_SCHEMAS";
    // An existing schema mapping is never replaced.
    if (cfg.containsKey(PARAM)) {
      return;
    }

    // Without registered schema names no mapping is written, and the descriptor stays without
    // PARAM_DB_SCHEMAS.
    String[] res = super.getSchemaNames();
    if (res == null || res.length < 1) {
      return;
    }

    // Store the schema names as a sub configuration
    Configuration schemas = new Configuration();
    for (int i = 0; i < res.length; i++) {
      // Each name maps to itself, so physical names equal the logical ones until they are changed
      // in the configuration.
      schemas.set(res[i], res[i]);
    }
    descriptor.getConfig().set(PARAM, schemas);
  }


  // Matches the scheduler's keep-alive jobs to connection state for db or, when db is null, for
  // every descriptor. A job keyed by the descriptor id exists only while its connection is open
  // and keep-alive is enabled. An existing job is never replaced, so a changed interval takes
  // effect only after the job has been removed and added again.
  public void scheduleKeepAlive(
      ConnectionDescriptor db) {

    // Use the given connection or all connections
    ConnectionDescriptor[] descriptors =
        db != null ? new ConnectionDescriptor[] {db} : super
            .getDescriptors();
    if (descriptors == null) {
      return;
    }

    final Scheduler timer =
        AppContext.getInstance().getScheduler();
    if (timer == null) {
      return;
    }

    // Iterate over the connections
    for (final ConnectionDescriptor descriptor : descriptors) {
      String name = descriptor.getId(null);
      // Descriptors without an id are skipped, because the id is both the lookup key for the
      // connection and the job key.
      if (name == null) {
        continue;
      }

      final DatabaseConnection conn = super.findConnection(descriptor
          .getId(null));

      // Add or remove the job for this connection dependent on flag
      if (conn != null && conn.isConnected() && descriptor.isKeepAliveEnabled(false)) {
        if (!timer.contains(name)) {
          Runnable r;
          String m0;
          // Ping is the default when the descriptor does not say otherwise; the alternative runs
          // the KEEPALIVE statement, which returns no rows, through the descriptor.
          if (descriptor.isPingEnabled(true)) {
            r = KeepAlive.ping(conn.getPinger(), 1000);
            m0 = AppContext.getText(DatabaseManager.class,
                "DESCRIPTION_PING");
          } else {
            String sqlFmt = conn.resolveSql(getSql(DatabaseManager.class,
                "KEEPALIVE", conn),
                "SYSSCHEMAPROP");
            r = KeepAlive.query(descriptor, sqlFmt);
            m0 = AppContext.getText(DatabaseManager.class,
                "DESCRIPTION_QUERY");
          }

          // Fetch cycle from configuration in seconds
          int cycle = descriptor.getKeepAliveInterval(60);
          String n = "Keep Alive Task " + descriptor.getName("");
          String m1 = m0 + " (" + descriptor.getName("") + ")";

          // Schedule this task in the timer
          ScheduledTask keepAlive = new ScheduledTask(r, m1, n, cycle, 1,
              false);
          // The descriptor id is the job key, which later calls use to detect and remove the job.
          timer.schedule(name, keepAlive);
        }
      } else {
        // Remove this task if it exists
        if (timer.contains(name)) {
          timer.remove(name);
        }
      }

    }

    return;
  }

  // Runs the retry task for the connection's descriptor and polls every 250 ms until the task
  // manager no longer reports it running, then returns whether the task succeeded. Interrupts
  // during sleep are ignored and polling goes on; on success a status message reports the
  // reconnect.
  private boolean retryConnect(
      DatabaseConnection conn, int timeout) {

    boolean connected = false;

    Desktop desktop = AppContext.getInstance().getMainWindow()
        .getDesktop();
    TaskManager taskMgr = desktop.getTaskManager();

    // The descriptor comes from the connection's own manager, not from this instance.
    ConnectionDescriptor descriptor = conn.getManager().getDescriptor(conn);
    String helpId =
        AppContext.getHelpId("BATTMAN_HELP_ID_EDIT_DATABASE");
    Task retryTask = RetryTasks.create(null,
        helpId, descriptor, timeout, true, 1, true);

    // Open task dialog without clearing background
    desktop.runTask(retryTask, retryTask.getIcon(),
        "RetryConnectTaskDialog", null);

    // Wait for the task to finish
    while (taskMgr.isRunning(retryTask)) {
      try {
        Thread.sleep(250L);
      } catch (Exception e) {

      }
    }
    connected = retryTask.getStatus() == Task.SUCCEEDED;

    // Report a successful reconnect
    if (connected) {
      String msg = AppContext.getText(DatabaseManager.class,
          "RECONNECT_SUCCESS");
      desktop.getStatusBar().showStatus(msg, MessageType.INFO);
    }

    return connected;
  }

  // Null until the log tab has been created after a successful embedded start.
  public File getDerbyLogFile() {

    return derbyLogFile;
  }


  // Reads the key/value rows of the schema property table over c into new SchemaProps; getSql
  // supplies the statement and resolveSql fills in the table for conn.
  public SchemaProps readSchemaProps(
      DatabaseConnection conn, Connection c) {

    final SchemaProps props = new SchemaProps();
    props.readProps(
        c,
        conn.resolveSql(getSql(DatabaseManager.class,
            "SYSSCHEMAPROP", conn),
            "SYSSCHEMAPROP"));

    return props;
  }

  /**
   * Accepts every event.
   *
   * @param e
   *          the event id
   * @return always true
   */
  public boolean handleEvent(int e, Object... args) {
    return true;
  }

  // Returns the cached user table for conn or loads it through SysUserDao. A null load is not
  // cached, so the next call tries again; a null conn returns null.
  public Hashtable getMetadata(
      DatabaseConnection conn) {

    if (conn == null) {
      return null;
    }

    // Load cached user data
    if (metadataCache.containsKey(conn)) {
      return (Hashtable) metadataCache.get(conn);
    }

    // Load user metadata using connection
    Hashtable mdc = SysUserDao.loadUserTable(conn);
    if (mdc != null) {
      metadataCache.put(conn, mdc);
    } else {
      metadataCache.remove(conn);
    }

    return mdc;
  }

  /**
   * Retrieves the role of the session user.
   * 
   * @param conn
   *          the connection
   * 
   * @return user role id
   */
  public String getUserRole(DatabaseConnection conn) {

    // Return default value for unconnected access
    if (conn == null ||
        !conn.isConnected()) {
      // Null or unconnected connections get the read-only role.
      return "USER_RO";
    }

    try {
      // Full access in service mode
      if (AppContext.getInstance().getSettings().isServiceMode()) {
        // Service mode grants ADMIN before the session is looked at.
        return "ADMIN";
      }
      // Return the role for valid sessions
      UserSession s = (UserSession) conn.getSession();
      // A session without an application user, as connect creates when no users exist, is treated
      // as ADMIN. Any failure, such as a session of another type failing the cast, gives USER_RO.
      if (s == null || s.getUser() == null) {
        return "ADMIN";
      } else {
        return SysUserDao.getAccess(s.getUser());
      }
    } catch (Exception e) {
      // Return the default value
      return "USER_RO";
    }
  }


  // Prefers the application user's login and falls back to the database user name without one. Any
  // exception, including the one a null conn causes, returns null.
  public String getUserName(DatabaseConnection conn) {

    try {
      UserSession s = (UserSession) conn.getSession();
      if (s == null || s.getUser() == null) {
        return conn.getUserName();
      } else {
        return SysUserDao.getLogin(s.getUser());
      }
    } catch (Exception e) {
      return null;
    }
  }


  // Asks whether to replace the session on conn with one for newDb, filling both names into the
  // message and the switch button text. Returns true only for result 0.
  private boolean confirmSwitch(
      DatabaseConnection conn, ConnectionDescriptor newDb) {

    OptionDialog alert =
        OptionDialog.create(WindowUtils.getWindow(AppContext.getInstance().getMainWindow()));
    String t = AppContext.getText(DatabaseManager.class, "SWITCH_MSG");
    t = Strings.replace(t, "(%old%)", super.getDisplayName(conn));
    t = Strings.replace(t, "(%new%)", newDb.getName("?"));

    alert.setTitle(AppContext.getText(DatabaseManager.class, "SWITCH_DIALOG_TITLE"));

    alert.setMessage(t);

    // Choose the cancel option on pressing escape
    alert.setCancelKey(KeyEvent.VK_ESCAPE);

    AppContext.getInstance().decorate(alert);

    String st = AppContext.getText(DatabaseManager.class, "SWITCH_BUTTON");
    st = Strings.replace(st, "(%new%)", newDb.getName("?"));
    javax.swing.JButton switchButton = alert.addButton(st);
    switchButton.setName("SWITCH_BUTTON");
    javax.swing.JButton cancelButton =
        alert.addStandardButton(OptionDialog.CANCEL);
    cancelButton.setName("BUTTON_CANCEL");
    alert.setDefaultButton(1);

    alert.setSize(520, 250);

    // Show dialog with stored selection configuration
    String id = "ErrorDialog";
    AppContext.showDialog(id, alert);
    int option = alert.getResult();
    AppContext.releaseDialog(id);

    return option == 0;
  }

  // Checks only the insert audit flag; updateSchema uses this single flag to decide whether to
  // pass any auditor. Without a session or authentication the result is false.
  public boolean isAuditEnabled(
      DatabaseConnection conn) {

    boolean auditOn = false;
    UserSession s = (UserSession) conn.getSession();
    if (s != null && conn.isAuthenticated()) {
      Configuration cfg = s.getServiceConfig();
      auditOn = ConfigMap.isInsertAudited(cfg, null, false);
    }

    return auditOn;
  }


  // Records an inserted row in the audit trail under the code CH when the session enables insert
  // auditing. Returns true when nothing had to be logged, otherwise the trail's result.
  public boolean logChange(
      DatabaseConnection conn, String table, DataRecord newRow, Integer rowId) {

    boolean ok = true;
    UserSession s = (UserSession) conn.getSession();
    if (s != null && conn.isAuthenticated()) {
      Configuration cfg = s.getServiceConfig();
      boolean audited = ConfigMap.isInsertAudited(cfg, null, false);

      if (audited) {
        ok = AuditTrail.logInsert(conn, table, newRow, rowId, "CH");
      }
    }

    return ok;
  }


  // Same pattern for updates, gated by the update audit flag and logging both the old and the new
  // row.
  public boolean logUpdate(
      DatabaseConnection conn, String table, DataRecord oldRow, DataRecord newRow,
      Integer rowId) {

    boolean ok = true;
    UserSession s = (UserSession) conn.getSession();
    if (s != null && conn.isAuthenticated()) {
      Configuration cfg = s.getServiceConfig();
      boolean audited = ConfigMap.isUpdateAudited(cfg, null, false);

      if (audited) {
        ok = AuditTrail.logUpdate(conn, table, oldRow, newRow, rowId, "CH");
      }
    }

    return ok;
  }


  // Same pattern for deletes, gated by the delete audit flag and logging the removed row.
  public boolean logDelete(
      DatabaseConnection conn, String table, DataRecord oldRow, Integer rowId) {

    boolean ok = true;
    UserSession s = (UserSession) conn.getSession();
    if (s != null && conn.isAuthenticated()) {
      Configuration cfg = s.getServiceConfig();
      boolean audited = ConfigMap.isDeleteAudited(cfg, null, false);

      if (audited) {
        ok = AuditTrail.logDelete(conn, table, oldRow, rowId, "CH");
      }
    }

    return ok;
  }


  // Normalizes the type name by replacing spaces with underscores and lowering the case, so "My
  // Type" becomes my_type.xml. It resolves that resource next to ResourceLocator through the VFS
  // manager, parses it, and caches the result under the normalized name. Any failure, including a
  // missing resource, is logged and rethrown as IllegalArgumentException.
  public DatabaseUpdate loadUpdateScript(String s) {

    // Load from cache if existing
    if (updateCache.containsKey(s)) {
      return (DatabaseUpdate) updateCache.get(s);
    }

    // Load update script from installed resource
    try {
      VFSFileSystemManager fs = CoreServices.getFileSystemManager();

      // Replace undesired signs
      s = s.replaceAll("([ ])", "_").toLowerCase();

      // Add suffix for the script data
      String file = s + ".xml";
      InputStream in = fs.resolveFile(ResourceLocator.class
          .getResource(file).toString()).getContent()
          .getInputStream();

      // Read and return the configuration
      DatabaseUpdate update = new DatabaseUpdate();
      update.read(in);
      in.close();

      updateCache.put(s, update);
      return update;

    } catch (Exception e2) {

      AppContext.logException(e2);
      throw new IllegalArgumentException(
          "Update script does not exist for the database " + s);
    }
  }


  // Loads sql_<normalized type>.conf the same way as update scripts and builds a new configuration
  // by copying the defaults first and the database file second. A missing file raises
  // IllegalArgumentException, which getSql catches before falling back to annotations.
  public SqlConfiguration loadSqlConfig(String s) {

    // Load from cache if existing
    if (sqlConfigCache.containsKey(s)) {
      return (SqlConfiguration) sqlConfigCache.get(s);
    }

    // Load config file from installed resource
    try {
      VFSFileSystemManager fs = CoreServices.getFileSystemManager();

      // Replace undesired signs
      s = s.replaceAll("([ ])", "_").toLowerCase();

      // Add the prefix and suffix for the file
      String file = "sql_" + s + ".conf";
      InputStream in = fs.resolveFile(ResourceLocator.class
          .getResource(file).toString()).getContent()
          .getInputStream();

      // Read the configuration
      SqlConfiguration cfg =
          new SqlConfiguration();
      cfg.load(in);
      in.close();

      // Overwrite defaults with server specific settings
      SqlConfiguration cfg0 =
          (SqlConfiguration) sqlConfigCache.get(sqlDefaults.id);
      SqlConfiguration updatedCfg = new SqlConfiguration();
      Configurations.copy(cfg0, updatedCfg);
      Configurations.copy(cfg, updatedCfg);
      sqlConfigCache.put(s, updatedCfg);

      return updatedCfg;

    } catch (Exception e) {
      AppContext.logException(e);
      throw new IllegalArgumentException(
          "Customized SQL statements do not exist for the database " + s);
    }
  }

  // Returns the key in case no statement was resolved

  public String getSql(
      Class cls, String key, DatabaseConnection conn) {

    // A class outside the com.lf.battman package is reported as an error, but its statement is
    // still resolved.
    if (!cls.getName().startsWith("com.lf.battman")) {
      AppContext.reportError(new IllegalArgumentException(
          "Wrong package (e.g. Commons)"));
    }

    String val = null;
    String id = null;

    try {

      // The lookup key is the class name, a colon and the key, for example
      // com.lf.battman.core.DatabaseManager:KEEPALIVE. The configuration for the database type is
      // tried first, then the class's annotation, and finally this composite id itself is
      // returned.
      id = cls.getName() + ":" + key;

      // Retrieve server specific configuration
      SqlConfiguration cfg = loadSqlConfig(conn.getDatabaseType());

      // Get SQL from customization using key
      if (cfg != null) {
        val = (String) cfg.getValue(id, String.class);
      }

    } catch (Exception e) {
      // Trap any exceptions like missing configurations
    }

    // Fall back to the annotated statement
    if (val == null) {
      val = DbUtils.getAnnotatedSql(cls, key);
    }

    // Force finding items, returns key in last hope
    return (val != null ? val : id);
  }

  // Returns getSql's text; when substitute is set and conn is given, the connection replaces its
  // placeholders, otherwise the text is returned unchanged.
  public String getSubstitutedSql(
      Class cls, String key, DatabaseConnection conn,
      boolean substitute) {

    // Retrieve SQL for this connection
    String s = (getSql(cls, key, conn));

    // Substitute the placeholders if requested
    if (substitute && s != null && conn != null) {
      s = conn.substitute(s);
    }

    return s;
  }

}
