package com.lf.battman.db.battery;

import com.lf.battman.core.DatabaseManager;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.core.AppContext;
import com.lf.battman.core.ServiceFactory;
import com.lf.battman.core.UserSession;
import com.lf.battman.core.UserEditorSettings;
import com.lf.battman.dialog.UserEditorLauncher;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.model.UserModelFactory;
import com.lf.commons.core.WindowManager;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.QueryDefinition;
import com.lf.commons.db.QueryDefinitions;
import com.lf.commons.db.audit.AuditRecords;
import com.lf.commons.gui.LoginDialog;
import com.lf.commons.ui.Icons;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.i18n.Message;
import com.lf.commons.i18n.Messages;
import com.lf.commons.util.DelimitedList;
import com.lf.commons.util.TextUtils;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Dao class for SYSUSER table
 * <P>
 * This table stores information about application users.<BR>
 * Users are identified by a unique ID (USID) the string (USLOGIN) they
 * use to log on to the application.<BR>
 * This table also stores the passwords the application users use to access
 * the application. Passwords are treated as user information.<BR>
 * Passwords are only stored in hashed form,
 * and the hash value is not reversible.<BR>
 * Since storing a certain amount of user information in the user table is
 * only meaningful, if the application actually applies user authentication
 * and access control, those features are only becoming active, when the user
 * table contains at least one user.<br>
 * Additional columns in this table are 
 * <ul><li>USTYPE</li>
 * <li>USNAME</li>
 * <li>USPWDHASH</li>
 * <li>USCOMMENT</li>
 * <li>USPHOTO</li>
 * <li>USPHOTONAME</li>
 * <li>USCREATED</li>
 * <li>USACCESS - (can be 'ADMIN', 'USER_RO' or 'USER_RW')</li>
 * </ul>
 *
 */
@QueryDefinitions ( queries = {
        @QueryDefinition ( key = "QUERY_SYSUSER_UNIQUE_USLOGIN", sql = "select USLOGIN,USID from %SYSUSER% where USLOGIN='%uslogin%'", testable = true, placeholders = "%SYSUSER%,%uslogin%", testValues = "BATTMANSYS.SYSUSER,testuser"),
        @QueryDefinition ( key = "QUERY_SYSUSER_USID", sql = "select %SYSUSER%.* from %SYSUSER% where USROWSTATE in %rowstates% and USID in (%usids%)", testable = true, placeholders = "%SYSUSER%,%rowstates%,%usids%", testValues = "BATTMANSYS.SYSUSER,\"('A', 'I', 'D')\",42"),
        @QueryDefinition ( key = "QUERY_SYSUSER_USLOGIN", sql = "select %SYSUSER%.* from %SYSUSER% where USROWSTATE in %rowstates% and USLOGIN = '%uslogin%'", concurrency = "CONCUR_UPDATABLE", testable = true, placeholders = "%SYSUSER%,%rowstates%,%uslogin%", testValues = "BATTMANSYS.SYSUSER,\"('A', 'I', 'D')\",42"),
        @QueryDefinition ( key = "QUERY_SYSUSER_ALL_FULL", sql = "select %SYSUSER%.* from %SYSUSER% where USROWSTATE in %rowstates%", testable = true, placeholders = "%SYSUSER%,%rowstates%", testValues = "BATTMANSYS.SYSUSER,\"('A')\"")
        }
)
public class SysUserDao {

    @Messages ( messages = {
            @Message ( key = "USER_EDITOR_NO_CONNECTOR", text = "Please connect to a database first" ),
            @Message ( key = "USER_EDITOR_CANCEL", text = "User data remains unchanged" ),
            @Message ( key = "USER_EDITOR_SAVED", text = "Successfully updated user data" ),
            @Message ( key = "USER_EDITOR_ERROR", text = "Error: User data could not be opened!" ),
            @Message ( key = "USER_DATA", text = "%user% (%access%)" ),
            @Message ( key = "USER_DATA_TOOLTIP", text = "Current application user is %user% (%name%), the access level is %access%" ),
            @Message ( key = "NO_USER_DATA", text = "<NONE>" ),
            @Message ( key = "NO_USER_DATA_TOOLTIP", text = "No application user is currently logged in" ),
            @Message ( key = "NO_ACCESS_CONTROL_TOOLTIP", text = "<html>Access control is not active, the database user with full access is used instead.<br>Please create at least one application user first</html>" ),
        }
    )
    public SysUserDao() throws InstantiationException {
		if ( !Beans.isDesignTime() ) {
			throw new InstantiationException ( "Do not use this constructor!" );
		}
	}

	/*
	 * Query methods
	 */

	/**
	 * <P>
	 * Find all users from the user table matching the given list of user ids and
	 * the given list of row states
     * @param conn The database connection to run the query against
     * @param usids List of user IDs to search
     * @param rowstates The permitted row state or combination of row states to
     *        filter list items
     * @param concurrency The result set concurrency
     * @return Result set with users matching the filter constraints
	 */
    public static ResultSet findUsersByIds ( Connector connector, Connection conn, String[] usids, int rowstates, int concurrency ) {

		if ( conn == null || usids == null || usids.length == 0 ) {
            throw new NullPointerException();
		}

		ResultSet rs = null;
		try {
            rs = DbUtils.executeQuery ( conn,
					AppContext.getSql ( SysUserDao.class, "QUERY_SYSUSER_USID", connector, true )
                            .replaceAll ( "(%rowstates%)", DbUtils.rowStates ( rowstates ) )
							.replaceAll ( "(%usids%)", new DelimitedList ( ",", usids ).toString() )
            , concurrency );

            return rs;
        } catch ( Exception e ) {
            AppContext.logEvent ( "BATTMAN-0029", Level.WARNING, new String[] { "(%caller%)", "%message%" }, //$NON-NLS-1$ //$NON-NLS-2$
                            new String[] { com.lf.commons.util.CommonUtils.getCaller ( false ), String.valueOf ( e.getMessage() ) } );
		}

		return rs;
	}

    /**
     * Find the user of the given name
     * @param connector Connector to be used
     * @param uslogin The user name or login to find
     * @param concurrency The result set concurrency
     * @return The result set for the user (null if the query failed); the caller gives its
     *         pooled connection back
     */
    public static ResultSet findUserByLogin ( Connector connector, String uslogin, int concurrency ) {
		if ( !connector.isConnected() ) {
			return null;
		}
		ResultSet rs = null;
		Connection conn = null;
		try {
            String query = AppContext.getSql ( SysUserDao.class, "QUERY_SYSUSER_USLOGIN", connector, true )
                            .replaceAll ( "(%rowstates%)", DbUtils.rowStates ( 7 ) ) //$NON-NLS-1$
                            .replaceAll ( "(%uslogin%)", Matcher.quoteReplacement ( uslogin.replace ( "'", "''" ) ) ); //$NON-NLS-1$
            rs = DbUtils.executeQuery ( conn = connector.acquireConnection ( connector.getDefaultPool() ), query, concurrency );
		} catch ( Exception e ) {
            connector.releaseConnection ( conn, connector.getDefaultPool() );
            AppContext.logEvent ( "BATTMAN-0030", Level.WARNING, new String[] { "(%caller%)", "%message%" }, //$NON-NLS-1$ //$NON-NLS-2$
							new String[] { com.lf.commons.util.CommonUtils.getCaller ( false ), String.valueOf ( e.getMessage() ) } );
		}
		return rs;
	}

	/*
	 * Password handling methods
	 */

    /**
     * Obtain a password hash for the given password
     * @param password The password to hash
     * @return The hash value of the password, or null if hashing could not be applied
     */
    public static String hashPassword ( char[] password ) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes ( salt );
		return hashPassword ( password, salt );
	}

    /**
     * Obtain the hash value of a password: with a salt, PBKDF2 (HMAC SHA-512) written as
     * "salt$hash" in hex; without one, the single SHA-512 pass of the hash values stored before
     */
    private static String hashPassword ( char[] password, byte[] salt ) {
		String encoding = "UTF-8"; //$NON-NLS-1$
		StringBuilder result = new StringBuilder ( 0 );
		try {
			byte[] hash;
			if ( salt != null ) {
				hash = SecretKeyFactory.getInstance ( "PBKDF2WithHmacSHA512" ) //$NON-NLS-1$
						.generateSecret ( new PBEKeySpec ( password, salt, 210000, 256 ) ).getEncoded();
				result.append ( HexFormat.of().formatHex ( salt ) ).append ( '$' );
			} else {
				MessageDigest messageDigest = MessageDigest.getInstance ( "SHA-512" ); //$NON-NLS-1$
				messageDigest.update ( String.valueOf ( password ).getBytes ( encoding ) );
				messageDigest.update ( encoding.getBytes ( encoding ) );
				hash = messageDigest.digest();
			}
			for ( byte b : hash ) {
                result.append ( TextUtils.toHex ( b, false ) );
			}
		} catch ( Exception e ) {
            AppContext.logException ( e );
			return null;
		}
		return result.toString();
	}

	/**
	 * Check a password against a given hash value
	 * @param password The password to check
	 * @param hashValue The hash value to check it against
	 * @return true if the password string matches the hash value
	 */
    public static boolean checkPassword ( char[] password, String hashValue ) {
		if ( password != null && password.length == 0 && hashValue == null ) {
			return true;
		}
		// a hash value stored with its salt is checked with that salt
		int separator = ( hashValue != null ) ? hashValue.indexOf ( '$' ) : -1;
		String current = hashPassword ( password, ( separator > 0 ) ? HexFormat.of().parseHex ( hashValue, 0, separator ) : null );
		return current != null && current.equals ( hashValue );
	}

	/*
	 * User record management methods
	 */

	/**
	 * <P>
     * Find all users from the user table matching the specified list of row
     * states, or null if not successful (with a result set)
     * @param conn Database connection to search
     * @param usrowstate State of existing user rows to filter
     * @param concurrency The result set concurrency
     * @return The result set
     */
    public static ResultSet findAllUsers ( Connector connector, Connection conn, int usrowstate, int concurrency ) {

		if ( conn == null ) {
			throw new NullPointerException();
		}

		ResultSet rs = null;
		try {
			rs = DbUtils.executeQuery ( conn
            , AppContext.getSql ( SysUserDao.class, "QUERY_SYSUSER_ALL_FULL", connector, true )
                            .replaceAll ( "(%rowstates%)", DbUtils.rowStates ( usrowstate ) ) //$NON-NLS-1$
			, concurrency );

			return rs;
		} catch ( Exception e ) {
            AppContext.logEvent ( "BATTMAN-0026", Level.WARNING, new String[] { "(%caller%)", "%message%" }, //$NON-NLS-1$ //$NON-NLS-2$
							new String[] { com.lf.commons.util.CommonUtils.getCaller ( false ), String.valueOf ( e.getMessage() ) } );
		}

		return rs;
	}

    /**
     * Load user hashtable, with user login names as keys, from user table
     * @param connector Connector to be used (assumed to be connected)
     * @return The user table
     */
    public static Hashtable loadUserTable ( Connector connector ) {

		if ( !connector.isConnected() ) {
			return null;
		}

		Hashtable<String, DataRecord> result = new Hashtable<String, DataRecord> ( 0 );
		ResultSet rs = null;
		Connection conn = null;
		try {
            conn = connector.acquireConnection ( connector.getDefaultPool() );

            rs = findAllUsers ( connector, conn, 1, ResultSet.CONCUR_READ_ONLY );
			if ( rs != null ) {
				while ( rs.next() ) {
					result.put ( rs.getString ( "USLOGIN" ), DbUtils.toRecord ( rs, connector ) ); //$NON-NLS-1$
				}
			}
		} catch ( Exception e ) {
			result.clear();
            AppContext.logException ( e );
		} finally {
			DbUtils.close ( rs );
			try {
                connector.releaseConnection ( conn, connector.getDefaultPool() );
			} catch ( Exception e ) {
			}
		}

		return result;
	}

	/**
     * Load a user from user table by given user login, which is used assumed to be the primary
     * unique key in the table. Implementation uses a single table query.
     * @param connector Connector to be used (assumed to be connected)
     * @param userName User login name to find
	 * @return The user record, or null if no record was found
	 */
    public static DataRecord loadUserByLogin ( Connector connector, String userName ) {

		if ( !connector.isConnected() ) {
			return null;
		}

		ResultSet rs = null;
        Connection conn = null;
        DataRecord result = null;
        String query;
        try {
			query = AppContext.getSql ( SysUserDao.class, "QUERY_SYSUSER_USLOGIN", connector, true )
                            .replaceAll ( "(%rowstates%)", DbUtils.rowStates ( 7 ) ) //$NON-NLS-1$
                            .replaceAll ( "(%uslogin%)", Matcher.quoteReplacement ( userName.replace ( "'", "''" ) ) ); //$NON-NLS-1$
            conn = connector.acquireConnection ( connector.getDefaultPool() );
            rs = DbUtils.executeQuery ( conn, query, ResultSet.CONCUR_READ_ONLY );
            if ( rs != null ) {
				if ( rs.next() ) {
                    result = DbUtils.toRecord ( rs, connector );
				}
			}
		} catch ( Exception e ) {
            result = null;
            AppContext.logException ( e );
        } finally {
            DbUtils.close ( rs );
            try {
                connector.releaseConnection ( conn, connector.getDefaultPool() );
            } catch ( Exception e ) {
            }
        }
        return result;
	}

    /**
     * Show user editor
     * @param connector The database connector to use
     * @param owner The parent window
     */
    public static void showUserEditor ( Connector connector, Component owner ) {
        UserEditorLauncher.show ( owner, connector );
    }

    /**
     * Show user editor for the specified users IDs using the specified user row state
     * @param usids The user IDs
     * @param usrowstate The user row state filter
     * @param filterText The filter text to apply
     * @return The edited user records
     */
    public static Vector editUsers ( String[] usids, int usrowstate, String filterText ) {

        ServiceFactory factory = ServiceFactory.getInstance();
        MainWindow mainWindow = AppContext.getInstance().getMainWindow();
        String message;
        Connector connector = ConnectionHolder.getConnector();
        if ( connector != null && !connector.isConnected() ) {
            connector = null;
		}
        if ( connector == null ) {
            message = AppContext.getText ( SysUserDao.class, "USER_EDITOR_NO_CONNECTOR" );
            mainWindow.getStatusBar().showMessage ( message, MessageType.ERROR, 15000 );
            return null;
        }
        int result;
        EditorDialog editor = ( EditorDialog ) factory.getService ( ServiceFactory.USER_EDITOR );
        editor.setMode ( usrowstate );
        editor.setModel ( UserModelFactory.create ( usids, UserEditorSettings.getColumns(), UserEditorSettings.getHiddenColumns(), connector ) );
        if ( filterText != null && !filterText.isEmpty() ) {
            editor.setFilter ( filterText );
        }
        result = editor.showDialog();
        if ( result == 1 ) {
            message = AppContext.getText ( SysUserDao.class, "USER_EDITOR_SAVED" );
            mainWindow.getStatusBar().showMessage ( message, MessageType.INFO, 5000 );
        } else if ( result == 2 ) {
            message = AppContext.getText ( SysUserDao.class, "USER_EDITOR_CANCEL" );
            mainWindow.getStatusBar().showMessage ( message, MessageType.INFO, 5000 );
        } else {
            message = AppContext.getText ( SysUserDao.class, "USER_EDITOR_ERROR" );
            mainWindow.getStatusBar().showMessage ( message, MessageType.ERROR, 30000 );
        }

        return editor.getResult();
    }

    /**
     * Check if there are any users in the table
     * @param connector The connector to use
     * @return True, if there is at least one user record in the table
     */
    public static boolean hasUsers ( Connector connector ) {
		if ( !connector.isConnected() ) {
			return false;
		}
		Connection conn = null;
		boolean result = false;
        ResultSet rs = null;
        try {
            conn = connector.getConnection();

            rs = findAllUsers ( connector, conn, 1, ResultSet.CONCUR_READ_ONLY );
            if ( rs == null ) {
				return false;
			}
			result = rs.next();
		} catch ( Exception e ) {
			result = false;
            AppContext.logException ( e );
        } finally {
            DbUtils.close ( rs );
        }

		return result;
	}

    /**
     * Check if there is an admin user within the user list in the database.
     * The method returns false, if no users at all are declared in the database,
     * or if there are only users without admin access. If an admin level user is declared
     * in the database, the method returns true.
     * @param connector The connector to the database to be inspected
     * @return True, of there is an admin level user in the database
     */
    public static boolean hasAdminUser ( Connector connector ) {
		if ( !connector.isConnected() ) {
			return false;
		}
		boolean result = false;
		ResultSet rs = null;
		Connection conn = null;
		try {
            conn = connector.acquireConnection ( connector.getDefaultPool() );

            rs = findAllUsers ( connector, conn, 1, ResultSet.CONCUR_READ_ONLY );
			if ( rs == null ) {
				return false;
			}
			while ( rs.next() ) {
				if ( "ADMIN".equals ( rs.getString ( "USACCESS" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
					result = true;
					break;
				}
			}
		} catch ( Exception e ) {
            AppContext.logException ( e );
        } finally {
            DbUtils.close ( rs );

			try {
                connector.releaseConnection ( conn, connector.getDefaultPool() );
			} catch ( Exception e ) {
			}
		}

		return result;
	}

	/**
	 * Create a new dialog, but do not yet show it
	 * @param owner The owner component
	 * @param title The dialog title
     * @param useCustomRenderer True, if the custom list renderer should be used
     * @param noAccept True, if the Accept button is to be suppressed
     * @param noCancel True, if the Cancel button is to be suppressed
     * @param iconName The name of the dialog icon
     * @param keepFocus True, if the focus is to be kept
     * @param helpText The help text of the dialog
     * @return The created dialog
     */
    public static LoginDialog createUserDialog ( Component owner
            , String title
            , boolean useCustomRenderer
            , boolean noAccept
            , boolean noCancel
            , String iconName
            , boolean keepFocus
            , String helpText ) {

        LoginDialog result = LoginDialog.create ( owner, title, iconName );
        result.setSize ( 400, 220 );
        result.setHelpText ( helpText );
		result.setTitle ( title );
        result.setUseCustomRenderer ( useCustomRenderer );
		if ( !noAccept ) {
			result.addAcceptButton();
		}
		if ( !noCancel ) {
			result.addCancelButton();
		}
        result.setKeepFocus ( keepFocus );
		result.setCloseKey ( KeyEvent.VK_ESCAPE );

        WindowManager.getInstance().register ( result );

		return result;
	}

	/**
	 * Find user ID for a given login name
	 * @param usLogin The login name of the user
     * @param connector Connector to be used
	 * @return The user ID, or null if not found
	 */
    public static Integer findUserId ( Connector connector, Connection conn, String usLogin ) {
		if ( conn == null || usLogin == null ) {
			throw new NullPointerException();
		}
		ResultSet resultSet = null;
		try {
            String query = AppContext.getSql ( SysUserDao.class, "QUERY_SYSUSER_UNIQUE_USLOGIN", connector, true )
							.replaceAll ( "(%uslogin%)", Matcher.quoteReplacement ( usLogin.replace ( "'", "''" ) ) ); //$NON-NLS-1$

            resultSet = DbUtils.executeQuery ( conn, query, ResultSet.CONCUR_READ_ONLY );

			if ( resultSet != null && resultSet.next() ) {
				Integer usid = Integer.valueOf ( resultSet.getInt ( "USID" ) ); //$NON-NLS-1$
				DbUtils.close ( resultSet );
				return usid;
			}
		} catch ( Exception e ) {
            AppContext.logException ( e );
		}
        DbUtils.close ( resultSet );
		return null;
	}

    public static String getLogin ( DataRecord user ) {
        if ( user != null ) {
            return user.getValue ( "USLOGIN", String.class, null );
		}
		return null;
	}

    public static String getPwdHash ( DataRecord user ) {
        if ( user != null ) {
            return user.getValue ( "USPWDHASH", String.class, null );
		}
		return null;
	}

    public static String getName ( DataRecord user ) {
        if ( user != null ) {
            return user.getValue ( "USNAME", String.class, null );
		}
		return null;
	}

    public static String getType ( DataRecord user ) {
        if ( user != null ) {
            String value = user.getValue ( "USTYPE", String.class, null );
			if ( "APPLICATION_USER".equals ( value ) ) {
				return value;
			}
		}
		return null;
	}

    public static String getAccess ( DataRecord user ) {
        if ( user != null ) {
            String value = user.getValue ( "USACCESS", String.class, null );
			if ( "ADMIN".equals ( value )
                            || "USER_RO".equals ( value )
					|| "USER_RW".equals ( value ) ) {
				return value;
			}
		}
		return null;
	}

    public static ImageIcon getPhoto ( DataRecord user, AtomicReference<String> outName ) {
		if ( user != null ) {
			try {
                byte[] photo = user.getValue ( "USPHOTO", byte[].class, null );
				if ( photo == null || photo.length < 1 ) {
					return null;
				}
                if ( outName != null ) {
                    outName.set ( user.getValue ( "USPHOTONAME", String.class, null ) );
				}
                return Icons.loadIcon ( new ByteArrayInputStream ( photo ) );
			} catch ( Exception e ) {
                AppContext.logException ( e );
			}
		}
		return null;
	}

    public static String getComment ( DataRecord user ) {
        if ( user != null ) {
            return user.getValue ( "USCOMMENT", String.class, null );
		}
		return null;
	}

    public static Date getCreated ( DataRecord user ) {
        if ( user != null ) {
            Timestamp value = user.getValue ( "USCREATED", Timestamp.class, null );
			if ( value != null ) {
				return new Date ( value.getTime() );
			}
		}
		return null;
	}

    public static int getRowState ( DataRecord user ) {
        if ( user != null ) {
            int value = user.getInt ( "USROWSTATE" );
            if ( value == 1 ) {
                return 1;
            } else if ( value == 2 ) {
                return 2;
            } else if ( value == 4 ) {
                return 4;
            } else if ( value == 0 ) {
                return 0;
            }
        }
		return -1;
    }

    public static String describeCurrentUser ( Connector connector, AtomicReference<String> toolTip ) {
        String userName = null;
        String userDescription = ""; //$NON-NLS-1$
        String accesCategory = "ADMIN";
        try {
            if ( ( connector != null ) && connector.isConnected() ) {
                boolean hasUsers = hasUsers ( connector );
                boolean disableAccessControl = AppContext.getInstance().getSettings().isAccessControlDisabled();
                userName = connector.getUserName();
                if ( !hasUsers || disableAccessControl ) {
                    String text = AppContext.formatText ( SysUserDao.class, "USER_DATA", new String[] { "(%user%)", "(%access%)" }, new String[] { userName, accesCategory } ); //$NON-NLS-1$ //$NON-NLS-2$
                    toolTip.set ( AppContext.getText ( SysUserDao.class, "NO_ACCESS_CONTROL_TOOLTIP" ) );
                    return text;
                }
                UserSession session = ( UserSession ) connector.getSession();
                if ( session != null && session.getUser() != null ) {
                    DataRecord user = session.getUser();
                    userName = getLogin ( user );
                    userDescription = getName ( user );
                    accesCategory = getAccess ( user );
                }
                String text = AppContext.formatText ( SysUserDao.class, "USER_DATA", new String[] { "(%user%)", "(%access%)" }, new String[] { userName, accesCategory } ); //$NON-NLS-1$ //$NON-NLS-2$
                toolTip.set ( AppContext.formatText ( SysUserDao.class, "USER_DATA_TOOLTIP", new String[] { "(%user%)", "(%name%)", "(%access%)" }, new String[] { userName, userDescription, accesCategory } ) ); //$NON-NLS-1$ //$NON-NLS-2$
                return text;
            }
        } catch ( Exception e ) {
        }
        toolTip.set ( AppContext.getText ( SysUserDao.class, "NO_USER_DATA_TOOLTIP" ) );
        return AppContext.getText ( SysUserDao.class, "NO_USER_DATA" );
    }

    /**
     * Special method to update the password hash of the specified user
     * <p>This method takes the password as a character
     * array and applies the hashing before the update itself, so that
     * only the hash is written to the user record.
     * @param user The user record to update
     * @param password The password to use (if the password has a length
     *        of zero, the password hash is cleared)
     * @return The updated user record
     */
    public static DataRecord updatePassword (
            DataRecord user
            , char[] password ) {

        ResultSet rs = null;
        Connection con = null;
        DataRecord result = null;
        DatabaseManager manager = AppContext.getInstance().getDatabaseManager();
        try {
            Connector uconnector = user.getConnector();
            String login = SysUserDao.getLogin ( user );
            rs = findUserByLogin ( uconnector, login, ResultSet.CONCUR_UPDATABLE );
            con = ( rs != null ) ? rs.getStatement().getConnection() : null;
            if ( ( rs != null ) && rs.next() ) {
                List template = new ArrayList<>();
                byte[] byteVal = uconnector.readBlob ( rs, "USPHOTO" );
                if ( byteVal != null ) {
                    template.add ( new ImmutablePair ( "USPHOTO", AuditRecords.wrapBlob ( byteVal ) ) );
                    uconnector.writeBlob ( rs, "USPHOTO", byteVal );
                } else {
                    template.add ( new ImmutablePair ( "USPHOTO", AuditRecords.wrapBlob ( null ) ) );
                    rs.updateObject ( "USPHOTO", null );
                }
                DataRecord before = AuditRecords.snapshot ( rs, uconnector, template );
                int sysuserId = rs.getInt ( "USID" );
                String hashExp = null;
                if ( password.length >= 1 ) {
                    hashExp = hashPassword ( password );
                }
                if ( hashExp != null ) {
                    rs.updateString ( "USPWDHASH", hashExp );
                } else {
                    rs.updateNull ( "USPWDHASH" );
                }
                long ts = new Date().getTime();
                rs.updateTimestamp ( "USCHANGED", new Timestamp ( ts ) );
                rs.updateString ( "USCHUSER", login );
                rs.updateRow();
                DataRecord after = AuditRecords.snapshot ( rs, uconnector, template );
                manager.logUpdate ( user.getConnector(), "SYSUSER", before, after, Integer.valueOf ( sysuserId ) );
                result = DbUtils.toRecord ( rs, uconnector );
            }
        } catch ( Exception e ) {
            AppContext.logException ( e );
        } finally {
            DbUtils.close ( rs );
            user.getConnector().releaseConnection ( con, user.getConnector().getDefaultPool() );
        }
        return result;
    }
}
