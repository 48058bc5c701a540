/*
 * Reads and writes the service configuration table and opens its editor. Rows are keyed by service
 * id, qualifier and key. loadServiceConfig groups them into a ConfigMap with one section for each
 * service id and qualifier. insertServiceConfig and mergeServiceConfig go the other way: they load
 * a ConfigMap and insert its entries through an updatable result set, with a change-log entry for
 * each row. The two query helpers take the caller's connection and return an open result set or
 * null, while the write methods acquire and release their own pooled connection.
 */
package com.lf.battman.db.battery;

import com.lf.battman.core.ServiceFactory;
import com.lf.battman.model.ServiceConfigKey;
import com.lf.battman.model.ServiceParams;
import com.lf.battman.service.ServiceConfigLoader;

import java.util.Map;

/**
 * QUERY_SYSCONFIG_PKS takes a whole where-clause for %pks%, built by buildKeyWhereClause, as the
 * sample value shows.
 */
@com.lf.commons.db.QueryDefinitions(queries={
		@com.lf.commons.db.QueryDefinition(name="QUERY_SYSCONFIG_PKS", sql="select %SYSCONFIG%.* from %SYSCONFIG% where %pks%", verify=true, placeholders="%SYSCONFIG%,%pks%", sampleValues="BATTMANSYS.SYSCONFIG,\"(CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='changelog.delete.enabled')\"")
		, @com.lf.commons.db.QueryDefinition(name="QUERY_SYSCONFIG_ALL_FULL", sql="select %SYSCONFIG%.* from %SYSCONFIG% where CFROWSTATE in %rowstates%", verify=true, placeholders="%SYSCONFIG%,%rowstates%", sampleValues="BATTMANSYS.SYSCONFIG,\"('A', 'I', 'D')\"")
})
public class SysConfigDao {

	// Status-bar texts for saveServiceConfig, looked up by key.
	@com.lf.commons.i18n.Messages(messages={
			@com.lf.commons.i18n.Message(key="SERVICE_CONFIG_EDITOR_NO_CONNECTOR", text="Please connect to a database first")
			, @com.lf.commons.i18n.Message(key="SERVICE_CONFIG_EDITOR_CANCEL", text="Service configuration remains unchanged")
			, @com.lf.commons.i18n.Message(key="SERVICE_CONFIG_EDITOR_SAVED", text="Successfully updated service configuration")
			, @com.lf.commons.i18n.Message(key="SERVICE_CONFIG_EDITOR_ERROR", text="Error: Service configuration could not be opened!")
	})
	public SysConfigDao() throws InstantiationException {
		if (!java.beans.Beans.isDesignTime()) {
			throw new InstantiationException("Do not use this constructor!");
		}
	}

	// Returns the open result set, which the caller closes, or null after a failure that is logged
	// as a warning; a null conn throws before any SQL is built.
	public static java.sql.ResultSet queryAllSysConfig(com.lf.commons.db.DatabaseConnection connector, java.sql.Connection conn, int rowStates, int concurrency) {
		if (conn == null) throw new NullPointerException();

		java.sql.ResultSet rs = null;
		try {
			String sql = com.lf.battman.core.AppContext.getSql(SysConfigDao.class, "QUERY_SYSCONFIG_ALL_FULL", connector, true);
			sql = connector.resolveSql(sql, "SYSCONFIG");
			sql = sql.replaceAll("(%rowstates%)", com.lf.commons.db.DbUtils.rowStates(rowStates));
			rs = com.lf.commons.db.DbUtils.executeQuery(conn, sql, concurrency);
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logEvent("BATTMAN-0027", java.util.logging.Level.WARNING, new String[]{"(%caller%)", "%message%"},
					new String[]{ com.lf.commons.util.CommonUtils.getCaller(false), String.valueOf(x.getMessage()) });
		}

		return rs;
	}

	public static java.sql.ResultSet querySysConfigByKeys(com.lf.commons.db.DatabaseConnection connector, java.sql.Connection conn, ServiceConfigKey[] keys, int concurrency) {
		if (conn == null) throw new NullPointerException();

		java.sql.ResultSet rs = null;
		try {
			String sql = com.lf.battman.core.AppContext.getSql(SysConfigDao.class, "QUERY_SYSCONFIG_PKS", connector, true);
			// quoteReplacement keeps any $ and \ in the built clause literal, since replaceAll
			// would otherwise read them as group references.
			sql = sql.replaceAll("(%pks%)", java.util.regex.Matcher.quoteReplacement(buildKeyWhereClause(keys)));
			rs = com.lf.commons.db.DbUtils.executeQuery(conn, sql, concurrency);
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logEvent("BATTMAN-0028", java.util.logging.Level.WARNING, new String[]{"(%caller%)", "%message%"},
					new String[]{ com.lf.commons.util.CommonUtils.getCaller(false), String.valueOf(x.getMessage()) });
		}

		return rs;
	}

	public static com.lf.battman.core.ConfigMap loadServiceConfig(com.lf.commons.db.DatabaseConnection connector) {
		// Returns null only when not connected; after a failed query or a logged exception, the
		// map is returned holding only the sections already copied into it.
		if (!connector.isConnected()) return null;

		com.lf.battman.core.ConfigMap configMap = new com.lf.battman.core.ConfigMap();
		java.util.Map<org.apache.commons.lang3.tuple.Pair<String,String>, com.lf.commons.config.ConfigSection> data
			= new java.util.HashMap<org.apache.commons.lang3.tuple.Pair<String,String>, com.lf.commons.config.ConfigSection>();

		java.sql.ResultSet sysConfigs = null;
		java.sql.Connection conn = null;
		try {
			conn = connector.getConnection();
			// The insert and merge methods pass the same row-state argument 7, so all three apply
			// the same row filter.
			sysConfigs = queryAllSysConfig(connector, conn, 7, java.sql.ResultSet.CONCUR_READ_ONLY);
			if (sysConfigs != null) {
				// group the rows by service id and qualifier
				while (sysConfigs.next()) {
					String serviceId = sysConfigs.getString("CFSERVICEID");
					String qualifier = sysConfigs.getString("CFQUALIFIER");
					String key = sysConfigs.getString("CFKEY");
					char[] value = connector.getChars(sysConfigs, "CFVALUE");
					org.apache.commons.lang3.tuple.Pair<String,String> scope = new org.apache.commons.lang3.tuple.ImmutablePair<String,String>(serviceId, qualifier);
					// ImmutablePair compares by its two values, so every row with the same service
					// id and qualifier lands in one section; rows (database, Default, a) and
					// (database, Default, b) give one section holding a and b.
					com.lf.commons.config.ConfigSection config = data.get(scope);
					if (config == null) {
						config = new com.lf.commons.config.ConfigSection();
						data.put(scope, config);
					}
					config.put(key, value);
				}
				// Sections reach configMap only after all rows have been read, so an exception
				// while reading leaves the returned map empty.
				for (org.apache.commons.lang3.tuple.Pair<String,String> scope : data.keySet()) {
					configMap.put(scope.getLeft(), scope.getRight(), data.get(scope));
				}
			}
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logException(x);
		} finally {
			com.lf.commons.db.DbUtils.close(sysConfigs);
			// The connection from getConnection is handed back to the default pool, and any error
			// from that release is dropped, so the map is still returned.
			try {
				connector.releaseConnection(conn, connector.getDefaultPool());
			} catch (Exception ignore) {
			}
		}

		return configMap;
	}

	public static void resetServiceConfig(com.lf.commons.db.DatabaseConnection connector) {
		ServiceConfigLoader.reset(connector);
	}

	public static java.util.Vector saveServiceConfig(ServiceConfigKey[] pks, int cmd, String filterText) {

		ServiceFactory serviceFactory = ServiceFactory.getInstance();
		com.lf.battman.gui.MainWindow mainWindow = com.lf.battman.core.AppContext.getInstance().getMainWindow();
		com.lf.commons.db.DatabaseConnection connector = com.lf.battman.core.ConnectionHolder.getConnector();
		// Same flow as saveOrganizations: a missing or disconnected connector shows the error text
		// for 15000 and returns null.
		if ((connector != null) && (!connector.isConnected())) connector = null;
		if (connector == null) {
			String msg = com.lf.battman.core.AppContext.getText(SysConfigDao.class, "SERVICE_CONFIG_EDITOR_NO_CONNECTOR");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.ERROR, 15000);
			return null;
		}

		com.lf.commons.gui.editor.EditorDialog sysConfigEditor = (com.lf.commons.gui.editor.EditorDialog)serviceFactory.getService(ServiceFactory.SERVICE_CONFIG_EDITOR);
		sysConfigEditor.setMode(cmd);
		sysConfigEditor.setModel(ServiceParams.create(pks, connector));
		if ((filterText != null) && (!filterText.isEmpty())) sysConfigEditor.setFilter(filterText);
		int retVal = sysConfigEditor.showDialog();

		// 1 means saved, 2 cancelled and anything else an error; the editor's result is returned
		// in every case.
		if (retVal == 1) {
			String msg = com.lf.battman.core.AppContext.getText(SysConfigDao.class, "SERVICE_CONFIG_EDITOR_SAVED");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.INFO, 5000);
		} else if (retVal == 2) {
			String msg = com.lf.battman.core.AppContext.getText(SysConfigDao.class, "SERVICE_CONFIG_EDITOR_CANCEL");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.INFO, 5000);
		} else {
			String msg = com.lf.battman.core.AppContext.getText(SysConfigDao.class, "SERVICE_CONFIG_EDITOR_ERROR");
			mainWindow.getStatusBar().showMessage(msg, com.lf.commons.gui.status.MessageType.ERROR, 30000);
		}

		return sysConfigEditor.getResult();
	}

	// Writes the loaded configuration only into an empty table.
	public static boolean insertServiceConfig(com.lf.commons.db.DatabaseConnection connector) {
		// Returns false when not connected, when the table already holds any row in the queried
		// states, or when an exception is logged; true needs the query to succeed and every entry
		// to be inserted.
		if (!connector.isConnected()) return false;

		boolean isOk = false;
		java.sql.ResultSet sysConfigs = null;
		java.sql.Connection conn = null;
		try {
			com.lf.battman.core.ConfigMap configMap = new com.lf.battman.core.ConfigMap();
			configMap.load();
			com.lf.battman.core.DatabaseManager dbManager = com.lf.battman.core.AppContext.getInstance().getDatabaseManager();

			sysConfigs = queryAllSysConfig(connector, conn = connector.acquireConnection(connector.getDefaultPool()),
					7, java.sql.ResultSet.CONCUR_UPDATABLE);
			if (sysConfigs != null) {
				// Returning here still runs the finally block, which closes the result set and
				// releases the connection.
				if (sysConfigs.next()) return false;

				Map<org.apache.commons.lang3.tuple.Pair<String, String>, com.lf.commons.config.ConfigSection> map = configMap.getSections();
				for (org.apache.commons.lang3.tuple.Pair<String,String> scope : map.keySet()) {
					com.lf.commons.config.ConfigSection config = map.get(scope);
					for (String key : config.getValues().keySet()) {
						// Each key of each section becomes one row, with the section's service id
						// and qualifier in its first two columns.
						String value = config.get(key, String.class);
						java.util.List<org.apache.commons.lang3.tuple.Pair<String, String>> changes
							= new java.util.ArrayList<org.apache.commons.lang3.tuple.Pair<String,String>>();
						// moveToInsertRow switches to the result set's insert buffer, where the
						// columns below are staged until insertRow.
						sysConfigs.moveToInsertRow();
						sysConfigs.updateString("CFSERVICEID", scope.getLeft());
						sysConfigs.updateString("CFQUALIFIER", scope.getRight());
						sysConfigs.updateString("CFKEY", key);
						// A null value is stored as SQL NULL through updateObject, and the change
						// log gets ChangeLogs.toLogValue of that same null.
						if (value != null) {
							sysConfigs.updateString("CFVALUE", value);
						} else {
							sysConfigs.updateObject("CFVALUE", null);
						}
						// The change list, built fresh for each row, holds only CFVALUE.
						changes.add(new org.apache.commons.lang3.tuple.ImmutablePair<String,String>("CFVALUE", com.lf.commons.db.changelog.ChangeLogs.toLogValue(value)));
						// Each row gets its own creation time and the user name from the database
						// manager; the change columns start empty because the row is new.
						sysConfigs.updateTimestamp("CFCREATED", new java.sql.Timestamp((new java.util.Date()).getTime()));
						sysConfigs.updateString("CFCRUSER", dbManager.getUserName(connector));
						sysConfigs.updateObject("CFCHANGED", null);
						sysConfigs.updateObject("CFCHUSER", null);
						sysConfigs.updateString("CFROWSTATE", "A");
						// The log entry is built from the staged columns before insertRow and is
						// logged for SYSCONFIG only after the insert returns.
						com.lf.commons.db.DataRecord logEntry = com.lf.commons.db.changelog.ChangeLogs.createEntry(sysConfigs, connector, changes);
						connector.insertRow(sysConfigs);
						dbManager.logChange(connector, "SYSCONFIG", logEntry, null);
					}
				}
				// If an exception happens partway through, the rows already inserted stay; this
				// method removes none of them.
				isOk = true;
			}
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logException(x);
		} finally {
			com.lf.commons.db.DbUtils.close(sysConfigs);
			connector.releaseConnection(conn, connector.getDefaultPool());
		}
		return isOk;
	}

	// Drops the keys already stored from the loaded configuration and inserts the rest.
	public static boolean mergeServiceConfig(com.lf.commons.db.DatabaseConnection connector) {
		// Unlike insertServiceConfig, this accepts a table that already has rows; it returns false
		// only when not connected, when the query fails or when an exception is logged.
		if (!connector.isConnected()) return false;

		boolean isOk = false;
		java.sql.ResultSet sysConfigs = null;
		java.sql.Connection conn = null;
		try {
			com.lf.battman.core.ConfigMap configMap = new com.lf.battman.core.ConfigMap();
			configMap.load();
			com.lf.battman.core.DatabaseManager dbManager = com.lf.battman.core.AppContext.getInstance().getDatabaseManager();

			sysConfigs = queryAllSysConfig(connector, conn = connector.acquireConnection(connector.getDefaultPool()),
					7, java.sql.ResultSet.CONCUR_UPDATABLE);
			if (sysConfigs != null) {
				// This first pass only edits the loaded map: each key already in the table is
				// removed from its section, whatever its stored value. With (database, Default, a)
				// stored and a and b loaded under that scope, only b is inserted and a keeps its
				// stored value.
				while (sysConfigs.next()) {
					String serviceId = sysConfigs.getString("CFSERVICEID");
					String qualifier = sysConfigs.getString("CFQUALIFIER");
					String key = sysConfigs.getString("CFKEY");
					// A stored row whose scope has no loaded section is skipped.
					com.lf.commons.config.ConfigSection config = configMap.getSection(serviceId, qualifier);
					if (config != null) config.remove(key);
				}

				// After the first pass the cursor is past the last row, and moveToInsertRow does
				// not depend on that position; the insert steps match insertServiceConfig.
				Map<org.apache.commons.lang3.tuple.Pair<String, String>, com.lf.commons.config.ConfigSection> map = configMap.getSections();
				for (org.apache.commons.lang3.tuple.Pair<String,String> scope : map.keySet()) {
					com.lf.commons.config.ConfigSection config = map.get(scope);
					for (String key : config.getValues().keySet()) {
						String value = config.get(key, String.class);
						java.util.List<org.apache.commons.lang3.tuple.Pair<String, String>> changes
							= new java.util.ArrayList<org.apache.commons.lang3.tuple.Pair<String,String>>();
						sysConfigs.moveToInsertRow();
						sysConfigs.updateString("CFSERVICEID", scope.getLeft());
						sysConfigs.updateString("CFQUALIFIER", scope.getRight());
						sysConfigs.updateString("CFKEY", key);
						if (value != null) {
							sysConfigs.updateString("CFVALUE", value);
						} else {
							sysConfigs.updateObject("CFVALUE", null);
						}
						changes.add(new org.apache.commons.lang3.tuple.ImmutablePair<String,String>("CFVALUE", com.lf.commons.db.changelog.ChangeLogs.toLogValue(value)));
						sysConfigs.updateTimestamp("CFCREATED", new java.sql.Timestamp((new java.util.Date()).getTime()));
						sysConfigs.updateString("CFCRUSER", dbManager.getUserName(connector));
						sysConfigs.updateObject("CFCHANGED", null);
						sysConfigs.updateObject("CFCHUSER", null);
						sysConfigs.updateString("CFROWSTATE", "A");
						com.lf.commons.db.DataRecord logEntry = com.lf.commons.db.changelog.ChangeLogs.createEntry(sysConfigs, connector, changes);
						connector.insertRow(sysConfigs);
						dbManager.logChange(connector, "SYSCONFIG", logEntry, null);
					}
				}
				isOk = true;
			}
		} catch (Exception x) {
			com.lf.battman.core.AppContext.logException(x);
		} finally {
			com.lf.commons.db.DbUtils.close(sysConfigs);
			connector.releaseConnection(conn, connector.getDefaultPool());
		}
		return isOk;
	}

	// Joins one clause in parentheses per key with " or ", so two keys give
	// (CFSERVICEID='database' and CFQUALIFIER='Default' and CFKEY='x') or (...). An empty array
	// gives an empty string; a null array or element throws inside the try, and the clauses added
	// before it are kept.
	public static String buildKeyWhereClause(ServiceConfigKey[] keys) {
		com.lf.commons.util.DelimitedList keyWhereClause = new com.lf.commons.util.DelimitedList(" or ");
		try {
			for (ServiceConfigKey key : keys) {
				keyWhereClause.add(
						"(CFSERVICEID='" + escape(key.serviceId) + "' and CFQUALIFIER='" + escape(key.qualifier) + "' and CFKEY='"+ escape(key.key) + "')");
			}
		} catch (Exception ignore) {
		}
		return keyWhereClause.toString();
	}

	// doubles single quotes for use inside an SQL literal
	private static String escape(Object value) {
		// String.valueOf turns a null field into the text null before the quotes are doubled, and
		// O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}
}
