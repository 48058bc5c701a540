/*
 * Looks up rows of a location table and opens an editor dialog over them, all through static
 * methods. Its constructor throws unless running at design time, so no instance is built in normal
 * use. The class annotation holds SQL templates whose %…% placeholders the query methods fill in
 * before they run them. Callers pass both the DatabaseConnection and a JDBC Connection, and the
 * methods report problems by logging them and by returning null.
 */
package com.lf.battman.db.battery;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.core.ServiceFactory;
import com.lf.battman.data.LoidResolver;
import com.lf.battman.gui.MainWindow;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.Queries;
import com.lf.commons.db.Query;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.i18n.Message;
import com.lf.commons.i18n.Messages;
import com.lf.commons.util.DelimitedList;
import com.lf.commons.util.CommonUtils;

import java.beans.Beans;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;

/**
 * Three queries (all locations, states, temperature units) return the same OBJECT, TEXT and
 * ROWSTATE columns. The methods below replace %rowstates%, %loids% and %loname% themselves, using
 * the values given in defaults only as samples.
 */
@Queries(queries =
{
	@Query(name = "QUERY_LOCATION_ALL", 
			enabled = true,
			placeholders = "%LOCATION%,%rowstates%",
			defaults = "BATTMANDATA.LOCATION,\"('A', 'I')\"",
			sql = "select %LOCATION%.LOID as OBJECT, " +
			"%LOCATION%.LONAME as TEXT, " +
			"%LOCATION%.LOROWSTATE as ROWSTATE " +
			"from %LOCATION% " +
			"where " +
			"LOROWSTATE in %rowstates% and " +
			"trim(%LOCATION%.LONAME) <> ' ' order by LONAME"),

	@Query(name = "QUERY_LOC_STATE_ALL", 
			enabled = true,
			placeholders = "%LOCATION%,%rowstates%",
			defaults = "BATTMANDATA.LOCATION,\"('A', 'I')\"",
			sql = "select distinct(%LOCATION%.LOSTATE) as OBJECT, " +
			"%LOCATION%.LOSTATE as TEXT, " +
			"%LOCATION%.LOROWSTATE as ROWSTATE " +
			"from %LOCATION% " +
			"where " +
			"LOROWSTATE in %rowstates% and " +
			"length(trim(LOSTATE)) >= 1 order by " +
			"LOSTATE"),

	@Query(name = "QUERY_LOCATION_LOID", 
			enabled = true,
			placeholders = "%LOCATION%,%rowstates%,%loids%",
			defaults = "BATTMANDATA.LOCATION,\"('A', 'I', 'D')\",1",
			description = "",
			sql = "select %LOCATION%.* " +
			"from " +
			"%LOCATION% " +
			"where " +
			"LOROWSTATE in %rowstates% and " +
			"LOID in (%loids%)"),

	@Query(name = "QUERY_TEMPUNIT_ALL", 
			enabled = true,
			placeholders = "%LOCATION%,%rowstates%",
			defaults = "BATTMANDATA.LOCATION,\"('A', 'I')\"",
			sql = "select %LOCATION%.LOTEMPUNIT as OBJECT, " +
			"%LOCATION%.LOTEMPUNIT as TEXT, " +
			"%LOCATION%.LOROWSTATE as ROWSTATE " +
			"from %LOCATION% " +
			"where " +
			"LOROWSTATE in %rowstates% and " +
			"trim(%LOCATION%.LOTEMPUNIT) <> ' ' " +
			"group by LOTEMPUNIT,LOROWSTATE " +
			"order by LOTEMPUNIT"),
	@Query(name = "QUERY_LOCATION_UNIQUE_LONAME",
			enabled = true,
			placeholders = "%LOCATION%,%loname%",
			defaults = "BATTMANDATA.LOCATION,MYPLACE",
			sql = "select LONAME,LOID from %LOCATION% where LONAME='%loname%'")
}
)
public class LocationDao {
	@Messages(messages =
	{
		@Message(key = "EDITOR_NO_CONNECTOR", text = "Please connect to a database first"),
		@Message(key = "LOCATION_EDITOR_CANCEL", text = "Location data remains unchanged"),
		@Message(key = "LOCATION_EDITOR_SAVED", text = "Successfully updated location data"),
		@Message(key = "LOCATION_EDITOR_ERROR", text = "Error: Location data could not be opened!")
	}
	)
	public LocationDao() throws InstantiationException {
		super();		
		// Outside a bean design tool this constructor always fails, which leaves the static
		// methods as the only way in.
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");		
	}

	/**
	 * run the location edit dialog, with fixed fields or filtered result-set
	 * @param loids String[] - a list of loids to be shown only
	 * @param initMask editor-mode
	 * @param lostate String - lostate-filter, NULL or empty string - no lostate restriction
	 * @return the editor's result, or NULL when no database is connected
	 */
	public static Vector runLocationEdit(
			String[] loids, 
			int initMask, 
			String lostate) {
		 
		final ServiceFactory s = ServiceFactory.getInstance();
		final MainWindow mainWindow = AppContext.getInstance().getMainWindow();
		
		DatabaseConnection conn = ConnectionHolder.getConnector();
		// A connector that exists but is not connected is folded into null, so the single check
		// below covers both cases.
		conn = (conn == null ? null : (conn.isConnected() ? conn : null));
		
		if (conn == null) {
			final String msg = AppContext.getText(LocationDao.class, "EDITOR_NO_CONNECTOR");
			mainWindow.getStatusBar().showMessage(msg, MessageType.ERROR, 15000);
			return null;
		}

		// Mode, model and the optional state filter are all set before showDialog, so the dialog
		// opens already restricted to the resolved loids.
		EditorDialog f = (EditorDialog) s.getService(ServiceFactory.LOCATION_EDITOR);
		f.setMode(initMask);
		f.setModel(LoidResolver.resolve(loids, conn));
		if (lostate != null && !lostate.isEmpty())
			f.setFilter(lostate);
	
		final String msg;
		int modalresult = f.showDialog();
		// 1 = saved, 2 = cancelled, anything else = error
		if (modalresult == 1) {
			msg = AppContext.getText(LocationDao.class, "LOCATION_EDITOR_SAVED");
			mainWindow.getStatusBar().showMessage(msg, MessageType.INFO, 5000); 
		}
		else if (modalresult == 2) {
			msg = AppContext.getText(LocationDao.class, "LOCATION_EDITOR_CANCEL");
			mainWindow.getStatusBar().showMessage(msg, MessageType.INFO, 5000);
		}
		else {
			msg = AppContext.getText(LocationDao.class, "LOCATION_EDITOR_ERROR");
			mainWindow.getStatusBar().showMessage(msg, MessageType.ERROR, 30000);
		}
		
		// The editor's result is returned for saved, cancelled and error outcomes alike, and only
		// the status message differs.
		return f.getResult();
	}

	public static ResultSet queryByLoids(DatabaseConnection connector, Connection conn, String[] loids,
			int rowstateFlags, int rsType) {
		// An empty array is rejected as well, since it would leave the SQL with an empty LOID in
		// () list.
		if (conn == null || loids == null || loids.length == 0) throw new NullPointerException();
		ResultSet  rs = null;

		try {		
			// A loid that is not numeric makes parsing throw, so the catch below logs it and null
			// is returned.
			final String loidlist = numericLoidList(loids);

			// The caller owns the returned ResultSet and must close it. The loid list holds only
			// digits, minus signs and commas, so it is safe as a replaceAll replacement.
			rs =  DbUtils.executeQuery(conn,	
					AppContext.getSql(LocationDao.class, "QUERY_LOCATION_LOID",connector,true)
							.replaceAll("(%rowstates%)",DbUtils.rowStates(rowstateFlags))
							.replaceAll("(%loids%)", loidlist), 					
							rsType);

		} catch (Exception e) {
			// Any failure ends here as a warning that names the caller and the message, and rs
			// stays null.
			AppContext.logEvent("BATTMAN-0042", Level.WARNING,
					new String[]{"(%caller%)", "%message%"}, 
					new String[]{CommonUtils.getCaller(false), String.valueOf(e.getMessage())});
		}

		return rs;
	}

	private static String numericLoidList(String[] loids) {
		final String[] values = new String[loids.length];
		for (int i = 0; i < loids.length; i++) {
			// Each loid is trimmed and parsed as a long, so {" 7", "012"} becomes 7 and 12, and no
			// text other than a number reaches the SQL.
			values[i] = String.valueOf(Long.parseLong(loids[i].trim()));
		}
		return new DelimitedList(",", values).toString();
	}

	public static Integer findLoidByName(DatabaseConnection connector, Connection conn, String LOname) {
		// An empty name is allowed and simply searches for that exact LONAME.
		if (conn == null || LOname == null) throw new NullPointerException();
		ResultSet rs = null;
		// Matcher.quoteReplacement keeps any $ or backslash in the name literal for replaceAll.
		// For example, O'Hara is inserted as O''Hara.
		try {
			// quotes are doubled so the name stays inside the SQL string literal
			final String sql = AppContext.getSql(LocationDao.class, "QUERY_LOCATION_UNIQUE_LONAME", connector, true )
					.replaceAll("(%loname%)", Matcher.quoteReplacement(LOname.replace("'", "''")));
			rs = DbUtils.executeQuery(conn, sql, ResultSet.CONCUR_READ_ONLY);
			// Only the first row is read, and the query has no ORDER BY, so if names repeat the
			// LOID returned depends on the database's row order.
			if (rs != null && rs.next()) {
				return rs.getInt("LOID");
			}
		} catch (Exception e) {
			AppContext.logException(e);
		} finally {
			// The ResultSet is closed even after the return above, because the LOID has already
			// been read by then.
			DbUtils.close(rs);
		}
		// Null means either no location has that name or the lookup failed and was logged.
		return null;
	}

}
