/*
 * Groups the SQL and status texts for organization records with static helpers that use them.
 * saveOrganizations opens the organization editor service for a set of ids and reports the dialog
 * outcome on the main window's status bar. The two query helpers fetch the annotated SQL by name,
 * fill in its placeholders and run it on a JDBC connection the caller supplies. The class keeps no
 * state, and its constructor refuses to run outside design time, so callers use only the static
 * methods.
 */
package com.lf.battman.db.battery;

import com.lf.battman.core.ServiceFactory;
import com.lf.battman.model.OgidParams;

/**
 * Each named query lists its placeholders with sample values; the methods here replace
 * %rowstates%, %ogids% and %ogname% themselves, and none of them replaces %ORGANIZATION%.
 * QUERY_ORGANIZATION_UNIQUE_OGNAME has no row-state filter, so a name matches rows in any state.
 */
@com.lf.commons.db.QueryDefinitions(queries={
		@com.lf.commons.db.QueryDefinition(name="QUERY_ORGANIZATION_ALL", sql="select %ORGANIZATION%.OGID as OBJECT, %ORGANIZATION%.OGNAME as TEXT, %ORGANIZATION%.OGROWSTATE as ROWSTATE from %ORGANIZATION% where OGROWSTATE in %rowstates% and trim(%ORGANIZATION%.OGNAME) <> ' ' order by OGNAME", verify=true, placeholders="%ORGANIZATION%,%rowstates%", sampleValues="BATTMANDATA.ORGANIZATION,\"('A', 'I')\""),
		@com.lf.commons.db.QueryDefinition(name="QUERY_ORG_STATE_ALL", sql="select distinct(%ORGANIZATION%.OGSTATE) as OBJECT, %ORGANIZATION%.OGSTATE as TEXT, %ORGANIZATION%.OGROWSTATE as ROWSTATE from %ORGANIZATION% where OGROWSTATE in %rowstates% and length(trim(OGSTATE)) >= 1 order by OGSTATE", verify=true, placeholders="%ORGANIZATION%,%rowstates%", sampleValues="BATTMANDATA.ORGANIZATION,\"('A', 'I')\""),
		@com.lf.commons.db.QueryDefinition(name="QUERY_ORGANIZATION_OGID", sql="select %ORGANIZATION%.* from %ORGANIZATION% where OGROWSTATE in %rowstates% and OGID in (%ogids%)", verify=true, concurrency="CONCUR_UPDATABLE", placeholders="%ORGANIZATION%,%rowstates%,%ogids%", sampleValues="BATTMANDATA.ORGANIZATION,\"('A', 'I', 'D')\",1"),
		@com.lf.commons.db.QueryDefinition(name="QUERY_ORGANIZATION_UNIQUE_OGNAME", sql="select OGNAME,OGID from %ORGANIZATION% where OGNAME='%ogname%'", verify=true, placeholders="%ORGANIZATION%,%ogname%", sampleValues="BATTMANDATA.ORGANIZATION,MYORG")
})
public class OrganizationDao {

	// Status-bar texts that saveOrganizations looks up by key: one for a missing connection and
	// one for each dialog outcome.
	@com.lf.commons.i18n.Messages(messages={
			@com.lf.commons.i18n.Message(key="EDITOR_NO_CONNECTOR", text="Please connect to a database first")
			, @com.lf.commons.i18n.Message(key="ORGANIZATION_EDITOR_CANCEL", text="Manufacturer data remains unchanged")
			, @com.lf.commons.i18n.Message(key="ORGANIZATION_EDITOR_SAVED", text="Successfully updated manufacturer data")
			, @com.lf.commons.i18n.Message(key="ORGANIZATION_EDITOR_ERROR", text="Error: Manufacturer data could not be opened!")
	})
	public OrganizationDao() throws InstantiationException {
		// Beans.isDesignTime is true only inside a visual builder, so any other construction
		// throws.
		if (!java.beans.Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	public static java.util.Vector saveOrganizations(String[] ogids, int cmd, String filterText) {

		ServiceFactory serviceFactory = ServiceFactory.getInstance();
		com.lf.battman.gui.MainWindow mainWindow = com.lf.battman.core.AppContext.getInstance().getMainWindow();
		com.lf.commons.db.DatabaseConnection connector = com.lf.battman.core.ConnectionHolder.getConnector();
		// A connector that exists but is not connected is treated like a missing one, so both
		// cases show the error text and return null before any editor is created.
		if ((connector != null) && (!connector.isConnected())) connector = null;
		if (connector == null) {
			String msg = com.lf.battman.core.AppContext.getText(OrganizationDao.class, "EDITOR_NO_CONNECTOR");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.ERROR, 15000);
			return null;
		}

		com.lf.commons.gui.editor.EditorDialog orgEditor = (com.lf.commons.gui.editor.EditorDialog)serviceFactory.getService(ServiceFactory.ORGANIZATION_EDITOR);
		orgEditor.setMode(cmd);
		orgEditor.setModel(OgidParams.create(ogids, connector));
		if ((filterText != null) && (!filterText.isEmpty())) orgEditor.setFilter(filterText);
		int retVal = orgEditor.showDialog();

		// Return code 1 shows the saved text and 2 the cancel text, both for 5000; any other code
		// shows the error text for 30000.
		if (retVal == 1) {
			String msg = com.lf.battman.core.AppContext.getText(OrganizationDao.class, "ORGANIZATION_EDITOR_SAVED");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.INFO, 5000);
		} else if (retVal == 2) {
			String msg = com.lf.battman.core.AppContext.getText(OrganizationDao.class, "ORGANIZATION_EDITOR_CANCEL");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.INFO, 5000);
		} else {
			String msg = com.lf.battman.core.AppContext.getText(OrganizationDao.class, "ORGANIZATION_EDITOR_ERROR");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.ERROR, 30000);
		}

		// The editor's result is returned whatever the return code was, so callers also get it
		// after a cancel or an error.
		return orgEditor.getResult();
	}

	public static java.sql.ResultSet queryOrganizationsById(com.lf.commons.db.DatabaseConnection connector, java.sql.Connection conn, String[] ogids, int rowStates, int concurrency) {
		// A null connection, or a null or empty id array, fails at once with NullPointerException
		// instead of building an empty IN list.
		if (conn == null) throw new NullPointerException();
		if ((ogids == null) || (ogids.length == 0)) throw new NullPointerException();

		java.sql.ResultSet rs = null;
		try {
			String sql = com.lf.battman.core.AppContext.getSql(OrganizationDao.class, "QUERY_ORGANIZATION_OGID", connector, true);
			sql = sql.replaceAll("(%rowstates%)", com.lf.commons.db.DbUtils.rowStates(rowStates));
			// The ids are joined with commas into the IN list as given, so {"3", "7"} gives OGID
			// in (3,7); DbUtils.rowStates turns the rowStates number into the %rowstates% text.
			sql = sql.replaceAll("(%ogids%)", new com.lf.commons.util.DelimitedList(",", ogids).toString());
			rs = com.lf.commons.db.DbUtils.executeQuery(conn, sql, concurrency);
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logEvent("BATTMAN-0046", java.util.logging.Level.WARNING, new String[]{"(%caller%)", "%message%"},
					new String[]{ com.lf.commons.util.CommonUtils.getCaller(false), String.valueOf(x.getMessage()) });
		}

		// On success the result set is returned open and the caller must close it; after a
		// failure, which is logged as a warning, it is null.
		return rs;
	}

	public static Integer findOrganizationIdByName(com.lf.commons.db.DatabaseConnection connector, java.sql.Connection conn, String organizationName) {
		if (conn == null) throw new NullPointerException();
		if (organizationName == null) throw new NullPointerException();

		java.sql.ResultSet rs = null;
		try {
			String sql = com.lf.battman.core.AppContext.getSql(OrganizationDao.class, "QUERY_ORGANIZATION_UNIQUE_OGNAME", connector, true);
			// the name goes into a quoted SQL literal
			sql = sql.replaceAll("(%ogname%)", java.util.regex.Matcher.quoteReplacement(organizationName.replace("'", "''")));
			rs = com.lf.commons.db.DbUtils.executeQuery(conn, sql, java.sql.ResultSet.CONCUR_READ_ONLY);
			// Only the first row counts; its OGID is returned boxed, and the finally block still
			// closes the result set.
			if ((rs != null) && (rs.next())) return Integer.valueOf(rs.getInt("OGID"));
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logException(x);
		} finally {
			com.lf.commons.db.DbUtils.close(rs);
		}

		return null;
	}
}
