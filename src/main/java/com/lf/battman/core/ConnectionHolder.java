package com.lf.battman.core;

import com.lf.battman.db.battery.SysUserDao;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.config.Configuration;
import com.lf.commons.config.Configurations;
import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/** Static helpers of the database manager: the current connection, defaults, prompts. */
public final class ConnectionHolder {

  private static final String KEY_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  @LocalizedTexts(texts = {
      @LocalizedText(key = "EMBEDDED_NAME", text = "Embedded database"),
      @LocalizedText(key = "SCHEMA_UPDATE_TITLE", text = "Database Update"),
      @LocalizedText(key = "SCHEMA_UPDATE_MSG",
          text = "The database has schema version %sv%; this program needs version %av%. Update the database now?"),
      @LocalizedText(key = "PASSWORD_TITLE", text = "New Password"),
      @LocalizedText(key = "PASSWORD_MSG", text = "User %user% has no password yet. Please enter one:")})
  private ConnectionHolder() {
  }

  /** The connection of the current session (the session manager's first), or null. */
  public static DatabaseConnection getConnector() {
    SessionManager mgr = getSessionManager();
    DatabaseConnection[] sessions = mgr != null ? mgr.getSessions() : new DatabaseConnection[0];
    return sessions.length > 0 ? sessions[0] : null;
  }

  private static SessionManager getSessionManager() {
    AppContext context = AppContext.getInstance();
    if (context.getMainWindow() == null) {
      return null;
    }
    return (SessionManager) context.getMainWindow().getDesktop().getPanel(SessionManager.class);
  }

  /**
   * The properties of the embedded database, from the stored embedded descriptor, else new ones
   * with a generated key (kept in the descriptor). The password is the key. create: they are for
   * a new database and are all stored in the descriptor; otherwise only a cleared password is
   * restored there.
   */
  public static Properties getEmbeddedProperties(DatabaseManager mgr, boolean create) {
    ConnectionDescriptor descriptor = findEmbedded(mgr);
    Configuration cfg = descriptor != null ? descriptor.getConfig() : new Configuration();
    String key = (String) cfg.get(EmbeddedConnection.PARAM_DB_ENCRYPTION_KEY, String.class, "");
    if (key.isEmpty()) {
      key = generateKey();
      cfg.set(EmbeddedConnection.PARAM_DB_ENCRYPTION_KEY, key);
    }
    String name = (String) cfg.get(EmbeddedConnection.PARAM_DB_NAME, String.class,
        AppContext.getInstance().getDatabaseName());
    Properties p = EmbeddedConnection.createProperties(name, DatabaseManager.ADMIN_USER_NAME, key,
        cfg.getBoolean(EmbeddedConnection.PARAM_DB_ENCRYPTION, false),
        DatabaseManager.CIPHER_TRANSFORMATION, key);
    if (create) {
      Configurations.copy(Configurations.fromProperties(p), cfg);
    } else if (((String) cfg.get(EmbeddedConnection.PARAM_DB_USER_PWD, String.class, "")).isEmpty()) {
      cfg.set(EmbeddedConnection.PARAM_DB_USER_PWD, key);
    }
    return p;
  }

  private static ConnectionDescriptor findEmbedded(DatabaseManager mgr) {
    for (ConnectionDescriptor d : mgr.getDescriptors()) {
      if (EmbeddedConnection.class.getName().equals(d.getType(null))) {
        return d;
      }
    }
    return null;
  }

  /** The default connections of the service mode: the embedded database. */
  public static ConnectionDescriptor[] getServiceConnections(DatabaseManager mgr) {
    return getUserConnections(mgr);
  }

  /** The default connections: the embedded database. */
  public static ConnectionDescriptor[] getUserConnections(DatabaseManager mgr) {
    Configuration cfg = new Configuration();
    cfg.set(ConnectionDescriptor.VAR_CONNECTION_TYPE, EmbeddedConnection.class.getName());
    cfg.set(ConnectionDescriptor.VAR_CONNECTION_NAME,
        AppContext.getText(ConnectionHolder.class, "EMBEDDED_NAME"));
    ConnectionDescriptor embedded = new ConnectionDescriptor("embedded", cfg, mgr);
    mgr.applyDefaults(embedded);
    return new ConnectionDescriptor[] {embedded};
  }

  /** Shows an error dialog; without a user interface it is only logged. */
  public static void showError(String title, String message, Object detail) {
    AppContext.log(Level.WARNING, title + ": " + message + (detail != null ? " " + detail : ""));
    AppContext context = AppContext.getInstance();
    if (context.isInteractive()) {
      JOptionPane.showMessageDialog(context.getMainWindow(), message, title,
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /** Asks whether to update schema version sv to av: 0 yes, 1 no. Without a user interface: 0. */
  public static int confirmSchemaUpdate(String sv, String av) {
    AppContext context = AppContext.getInstance();
    if (!context.isInteractive()) {
      return 0;
    }
    String msg = AppContext.formatText(ConnectionHolder.class, "SCHEMA_UPDATE_MSG",
        new String[] {"%sv%", "%av%"}, new String[] {sv, av});
    int answer = JOptionPane.showConfirmDialog(context.getMainWindow(), msg,
        AppContext.getText(ConnectionHolder.class, "SCHEMA_UPDATE_TITLE"), JOptionPane.YES_NO_OPTION);
    return answer == JOptionPane.YES_OPTION ? 0 : 1;
  }

  /** True when the database's schema version sv is newer than the program's av. */
  public static boolean isNewerSchema(String sv, String av) {
    return Integer.parseInt(sv) > Integer.parseInt(av);
  }

  /** Adds the connection as a session to the session manager; returns it. */
  public static Object addSession(SessionManager mgr, Object connection, String name, String desc,
      String userName, boolean readOnly) {
    DatabaseConnection conn = (DatabaseConnection) connection;
    mgr.addSession(conn, name, desc);
    return conn;
  }

  /**
   * Asks each signed-in application user without a password for one and stores its hash; the
   * manager's cached user table of that connection is dropped.
   */
  public static void changePasswords(DatabaseConnection[] sessions, DatabaseManager mgr) {
    if (!AppContext.getInstance().isInteractive()) {
      return;
    }
    for (DatabaseConnection conn : sessions) {
      UserSession s = (UserSession) conn.getSession();
      DataRecord user = s != null ? s.getUser() : null;
      if (user == null || SysUserDao.getPwdHash(user) != null) {
        continue;
      }
      JPasswordField field = new JPasswordField(20);
      String msg = AppContext.formatText(ConnectionHolder.class, "PASSWORD_MSG",
          new String[] {"%user%"}, new String[] {SysUserDao.getLogin(user)});
      int answer = JOptionPane.showConfirmDialog(AppContext.getInstance().getMainWindow(),
          new Object[] {msg, field}, AppContext.getText(ConnectionHolder.class, "PASSWORD_TITLE"),
          JOptionPane.OK_CANCEL_OPTION);
      if (answer == JOptionPane.OK_OPTION && field.getPassword().length > 0) {
        DataRecord updated = SysUserDao.updatePassword(user, field.getPassword());
        if (updated != null) {
          s.setUser(updated);
          mgr.metadataCache.remove(conn);
        }
      }
    }
  }

  /** A random key of 16 letters and digits (embedded database password and boot key). */
  public static String generateKey() {
    SecureRandom random = new SecureRandom();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 16; i++) {
      sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
    }
    return sb.toString();
  }
}
