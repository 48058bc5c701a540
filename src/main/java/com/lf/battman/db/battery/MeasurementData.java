package com.lf.battman.db.battery;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.ColorScheme;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.core.ServiceFactory;
import com.lf.battman.editor.EditTask;
import com.lf.battman.editor.SaveTask;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.db.update.UpdaterMXDATA;
import com.lf.battman.db.update.UpdaterMXRAWDATA;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.QueryDefinition;
import com.lf.commons.db.QueryDefinitions;
import com.lf.commons.db.TableRow;
import com.lf.commons.gui.combo.ComboItem;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.i18n.Text;
import com.lf.commons.i18n.Texts;
import com.lf.commons.util.DelimitedList;
import com.lf.commons.util.CommonUtils;

import java.awt.Color;
import java.beans.Beans;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.JComboBox;

/**
 * Each %name% placeholder in sql is replaced using the matching entry of placeholderValues. The
 * INSERT queries select on an ID of -1 only to obtain an updatable result set with the table's
 * columns, which the create...Insert methods use.
 */
@QueryDefinitions(queries={
    @QueryDefinition(
        name="QUERY_INSERT_MXDATA", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXDATA%",
        placeholderValues="BATTMANDATA.MXDATA",
        enabled=true,
        sql="select %MXDATA%.* from %MXDATA% where MXID=-1"
    ),
    @QueryDefinition(
        name="QUERY_INSERT_MXRAWDATA", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXRAWDATA%",
        placeholderValues="BATTMANDATA.MXRAWDATA",
        enabled=true,
        sql="select %MXRAWDATA%.* from %MXRAWDATA% where MRID=-1"                                                                                                              
    ),
    @QueryDefinition(
        name="QUERY_MXDATA_MXSERIES",
        placeholders="%MXDATA%,%rowstates%,%mxseries%",
        placeholderValues="BATTMANDATA.MXDATA,\"('A', 'I', 'D')\",'014eedc0-e27d-491c-8307-922c77b0e970'",
        enabled=true,
        sql="select %MXDATA%.* from %MXDATA% " +
          "where MXROWSTATE in %rowstates% and MXSERIES in (%mxseries%)"
    ),
    @QueryDefinition(
        name="SELECT_FOR_DELETE_MXDATA_MXMYID", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXDATA%,%myids%",
        placeholderValues="BATTMANDATA.MXDATA,1",
        enabled=true,
        sql="select %MXDATA%.* from %MXDATA% where MXMYID in (%myids%)"                                                                                                              
    ),
    @QueryDefinition(
        name="SELECT_FOR_DELETE_MXRAWDATA_MRMYID", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXRAWDATA%,%myids%",
        placeholderValues="BATTMANDATA.MXRAWDATA,42",
        enabled=true,
        sql="select %MXRAWDATA%.* from %MXRAWDATA% where MRMYID in (%myids%)"                                                                                                              
    ),
    @QueryDefinition(
        name="DELETE_QUERY_PROGNOSIS_PRMYID",
        method="executeUpdate",
        placeholders="%PROGNOSIS%,%myids%",
        placeholderValues="BATTMANDATA.PROGNOSIS,42",
        enabled=true,
        sql="delete from %PROGNOSIS% where PRMYID in (%myids%)"
    ),
    @QueryDefinition(
        name="DELETE_QUERY_POSTCHARGE_POMYID",
        method="executeUpdate",
        placeholders="%POSTCHARGE%,%myids%",
        placeholderValues="BATTMANDATA.POSTCHARGE,42",
        enabled=true,
        sql="delete from %POSTCHARGE% where POMYID in (%myids%)"
    ),
    @QueryDefinition(
        name="DELETE_QUERY_PREVENTION_PVMYID",
        method="executeUpdate",
        placeholders="%PREVENTION%,%myids%",
        placeholderValues="BATTMANDATA.PREVENTION,42",
        enabled=true,
        sql="delete from %PREVENTION% where PVMYID in (%myids%)"
    ),
    @QueryDefinition(
        name="SELECT_FOR_UPDATE_MXRAWDATA_MRDVID", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXRAWDATA%,%dvids%",
        placeholderValues="BATTMANDATA.MXRAWDATA,1",
        enabled=true,
        sql="select %MXRAWDATA%.* from %MXRAWDATA% where MRDVID in (%dvids%)"                                                                                                              
    ),
    @QueryDefinition(
        name="SELECT_FOR_UPDATE_MXDATA_MXDVID", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXDATA%,%dvids%",
        placeholderValues="BATTMANDATA.MXDATA,1",
        enabled=true,
        sql="select %MXDATA%.* from %MXDATA% where MXDVID in (%dvids%)"                                                                                                              
    ),
    @QueryDefinition(
        name="SELECT_FOR_UPDATE_MXDATA_MXSERIES", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXDATA%,%mxserieslist%",
        placeholderValues="BATTMANDATA.MXDATA,'014eedc0-e27d-491c-8307-922c77b0e970'",
        enabled=true,
        sql="select %MXDATA%.* from %MXDATA% where MXSERIES in (%mxserieslist%)"                                                                                                              
    ),
    @QueryDefinition(
        name="SELECT_FOR_UPDATE_MXRAWDATA_MRSERIES", 
        concurrency="CONCUR_UPDATABLE",
        placeholders="%MXRAWDATA%,%mrserieslist%",
        placeholderValues="BATTMANDATA.MXRAWDATA,'014eedc0-e27d-491c-8307-922c77b0e970'",
        enabled=true,
        sql="select %MXRAWDATA%.* from %MXRAWDATA% where MRSERIES in (%mrserieslist%)"                                                                                                              
    ),
    @QueryDefinition(
        name="QUERY_MXDATA_FIRSTROWS",
        placeholders="%VWMXFIRSTROW%,%MXDATA%,%rowstates%,%mxseries%",
        placeholderValues="BATTMANDATA.VWMXFIRSTROW,BATTMANDATA.MXDATA,\"('A', 'I', 'D')\",'014eedc0-e27d-491c-8307-922c77b0e970'",
        enabled=true,
        sql="select MXMAIN.* from " +
          "%VWMXFIRSTROW% FIRSTROW " +
          "left outer join %MXDATA% MXMAIN " +
          "on MXMAIN.MXID = FIRSTROW.MXID " +
          "where MXMAIN.MXID is not NULL and MXMAIN.MXROWSTATE in %rowstates% " +
          "and MXSERIES in (%mxseries%) " +
          "order by MXMAIN.MXID desc " 
    ),
    @QueryDefinition(
        name="QUERY_MXDATA_LASTROWS",
        placeholders="%VWMXLASTROW%,%MXDATA%,%rowstates%,%mxseries%",
        placeholderValues="BATTMANDATA.VWMXLASTROW,BATTMANDATA.MXDATA,\"('A', 'I', 'D')\",'014eedc0-e27d-491c-8307-922c77b0e970'",
        enabled=true,
        sql="select MXMAIN.* from " +
          "%VWMXLASTROW% LASTROW " +
          "left outer join %MXDATA% MXMAIN " +
          "on MXMAIN.MXID = LASTROW.MXID " +
          "where MXMAIN.MXID is not NULL and MXMAIN.MXROWSTATE in %rowstates% " +
          "and MXMAIN.MXSERIES in (%mxseries%) " +
          "order by MXMAIN.MXID desc " 
    ),
    @QueryDefinition(
        name="QUERY_PREVENTION_COUNT",
        placeholders="%PREVENTION%",
        placeholderValues="BATTMANDATA.PREVENTION",
        enabled=true,
        sql="select sum(PVBATTCOUNT) as COUNT from %PREVENTION%"
    ),
    @QueryDefinition(
        name="QUERY_PREVENTION_WEIGHT",
        placeholders="%PREVENTION%",
        placeholderValues="BATTMANDATA.PREVENTION",
        enabled=true,
        sql="select sum(PVBATTWEIGHT) as COUNT from %PREVENTION%"
    ),
    @QueryDefinition(
        name="QUERY_TOTAL_WEIGHT",
        placeholders="%MYBATTERY%,%BATTERY%",
        placeholderValues="BATTMANDATA.MYBATTERY,BATTMANDATA.BATTERY",
        enabled=true,
        sql="select MYID,MYNAME,MYSIZE,BASIZE from %MYBATTERY% " +
          "left outer join %BATTERY% on BAID=MYBAID " + 
          "where MYROWSTATE in ('A','I') " +
          "and (MYRECHARGEABLE = 'Y' or BARECHARGEABLE = 'Y') " +
          "order by MYNAME asc " 
    )
})
public class MeasurementData {
    
    @Texts(entries={
        @Text(key="TEXT_MAN",text="Manually edited (single)"),
        @Text(key="TEXT_DEV",text="Generated by device (series)"),
        @Text(key="EDITOR_CANCEL",text="Measurement data remains unchanged"),
        @Text(key="EDITOR_SAVED",text="Successfully updated measurement data"),
        @Text(key="EDITOR_ERROR",text="Error: Measurement data could not be opened!"),
        @Text(key="EDITOR_NO_CONNECTOR",text="Please connect to a database first"),
        @Text(key="TEXT_STEP_CHARGE",text="Charge"),
        @Text(key="TEXT_STEP_DISCHARGE",text="Discharge"),
        @Text(key="TEXT_STEP_IDLE",text="Idle")
    })
    public MeasurementData() throws InstantiationException {
        // All members are static. Construction is allowed only at design time, and the @Texts
        // entries on this constructor declare the keys read through AppContext.getText.
        if ( ! Beans.isDesignTime() ) {
            throw new InstantiationException("Do not use this constructor!");
        }
    }

    /**
     * Creates an insert record for the MXDATA table.
     * @param conn Database connector
     * @param series Measurement series
     * @param myId ID of MYBATTERY record
     * @param dvId ID of DEVICE record (omitted if less than 1)
     * @param type Measurement type
     * @param data The measurement value
     * @param unit Measurement unit
     * @param value1 Optional information (VALUE1)
     * @param value2 Optional information (VALUE2)
     * @param created Timestamp
     * @param user User name
     */
    public static TableRow createMxDataInsert(
        Connector conn,
        String series, int myId, int dvId, String dvType, String dvBay,
        String type,  double data, String unit, String program, String step, String status, 
        String value1, String value2,
        char rowState, Date created, String user
    ) {
        TableRow ins = new TableRow();
        ins.setConnector(conn);
        ins.setTable("MXDATA");
        ins.setSql(AppContext.getSql(MeasurementData.class, "QUERY_INSERT_MXDATA", conn, true));
        ins.setUpdater(new UpdaterMXDATA());
        ins.setValue("MXSERIES", series);
        // Rows built here are always marked as device generated ("DEV"), whatever the caller
        // passes.
        ins.setValue("MXSOURCE","DEV");
        ins.setValue("MXMYID", myId);
        // dvId values below 1, and null optional strings, leave their column unset. Type, unit and
        // step are set even when null.
        if ( dvId >= 1 ) ins.setValue("MXDVID",dvId);
        if ( dvType != null ) ins.setValue("MXDVTYPE",dvType);
        if ( dvBay != null ) ins.setValue("MXDVBAY",dvBay);
        ins.setValue("MXTYPE", type);
        ins.setValue("MXDATA", data);
        ins.setValue("MXUNIT", unit);
        if ( program != null ) ins.setValue("MXPROGRAM", program);
        ins.setValue("MXSTEP", step);
        if ( status != null ) ins.setValue("MXSTATUS", status);
        if ( value1 != null ) ins.setValue("MXVALUE1",value1);
        if ( value2 != null ) ins.setValue("MXVALUE2",value2);
        // The single row state character is stored as a one-character string.
        ins.setValue("MXROWSTATE", String.valueOf(rowState));
        // created must not be null. It is stored as a Timestamp with millisecond precision.
        ins.setValue("MXCREATED", new Timestamp(created.getTime()));
        ins.setValue("MXCRUSER", user);
        return ins;
    }

    /**
     * Creates an insert record for the MXRAWDATA table.
     * @param conn Database connector
     * @param series Measurement series
     * @param myId ID of MYBATTERY record
     * @param dvId ID of DEVICE record (omitted if less than 1)
     * @param data The raw measurement data
     * @param created Timestamp
     * @param user Generating user
     */
    public static TableRow createMxRawDataInsert(
        Connector conn,
        String series, int myId, int dvId, String dvType, String dvBay,
        byte[] data,
        char rowState, Date created, String user
    ) {
        TableRow ins=new TableRow();
        ins.setConnector(conn);
        ins.setTable("MXRAWDATA");
        ins.setSql(AppContext.getSql(MeasurementData.class, "QUERY_INSERT_MXRAWDATA", conn, true));
        ins.setUpdater(new UpdaterMXRAWDATA());
        ins.setValue("MRSERIES", series);
        ins.setValue("MRMYID", myId);
        if ( dvId >= 1 ) ins.setValue("MRDVID",dvId);
        // Unlike the MXDATA insert, dvType is written even when it is null.
        ins.setValue("MRDVTYPE",dvType);
        if ( dvBay != null ) ins.setValue("MRDVBAY",dvBay);
        ins.setValue("MRDATA",data);
        ins.setValue("MRROWSTATE", String.valueOf(rowState));
        ins.setValue("MRCREATED", new Timestamp(created.getTime()));
        ins.setValue("MRCRUSER", user);
        return ins;
    }

    /**
     * Fills a combo box with the possible measurement data
     * sources: Manually measured and generated by device.
     * @param box The combo box 
     * @param selected The key of the item to select, may be <code>null</code>
     */
    public static void fillMeasurementTypeBox(JComboBox box, String selected) {
        // Items are appended without clearing the box. A null or unknown key leaves the selection
        // as the box's model set it when the items were added.
        ComboItem sel=null;
        ComboItem item=new ComboItem("MAN", AppContext.getText(MeasurementData.class, "TEXT_MAN"));
        box.addItem(item); 
        if ( selected != null && selected.equals("MAN") ) sel=item;
        item=new ComboItem("DEV", AppContext.getText(MeasurementData.class, "TEXT_DEV"));
        box.addItem(item); 
        if ( selected != null && selected.equals("DEV") ) sel=item;
        if ( sel != null ) box.setSelectedItem(sel);
    }
    
    /**
     * Opens the measurement data editor and reports the outcome in the status bar.
     * @return The editor, or <code>null</code> if no database is connected
     */
    public static EditorDialog runDataEditor(String[] keys, int index, String modelName, boolean create, String dvType) {
        ServiceFactory f=ServiceFactory.getInstance();
        MainWindow w=AppContext.getInstance().getMainWindow();
        Connector conn=ConnectionHolder.getConnector();
        // A connector that exists but is not connected is treated the same as having no connector.
        if ( conn != null && ! conn.isConnected() ) conn=null;
        if ( conn == null ) {
            String s=AppContext.getText(MeasurementData.class, "EDITOR_NO_CONNECTOR");
            // The error notice stays for 15 seconds. The success and cancel notices stay for 5
            // seconds, and the error after the dialog for 30 seconds.
            w.getStatusBar().showMessage(s, MessageType.ERROR, 15 * 1000);
            return null;
        }
        EditorDialog task;
        // create chooses the EDIT_TASK service with an EditTask model. Otherwise the SAVE_TASK
        // service is used with a SaveTask model.
        if ( create ) {
            task = (EditorDialog) f.getService(ServiceFactory.EDIT_TASK);
            task.setModel(EditTask.create(keys, conn, dvType));
        }
        else {
            task = (EditorDialog) f.getService(ServiceFactory.SAVE_TASK);
            task.setModel(SaveTask.create(keys, conn));
        }
        task.setIndex(index);
        // A null or empty model name keeps the dialog's own name.
        if ( modelName != null && ! modelName.isEmpty() ) task.setTitle(modelName);
        int result=task.showDialog();
        // showDialog returns 1 for saved and 2 for cancelled. Any other value is reported as an
        // error. The dialog is returned in every case once a connection exists.
        if ( result == 1 ) {
            String s=AppContext.getText(MeasurementData.class, "EDITOR_SAVED");
            w.getStatusBar().showMessage(s, MessageType.INFO, 5 * 1000);
        }
        else if ( result == 2 ) {
            String s=AppContext.getText(MeasurementData.class, "EDITOR_CANCEL");
            w.getStatusBar().showMessage(s, MessageType.INFO, 5 * 1000);
        }
        else {
            String s=AppContext.getText(MeasurementData.class, "EDITOR_ERROR");
            w.getStatusBar().showMessage(s, MessageType.ERROR, 30 * 1000);
        }
        return task;
    }

    /**
     * Queries the table MXDATA for rows with the given values of MXSERIES. 
     * @param conn Database connector
     * @param db Connection for executing the SQL
     * @param mxSeries Values of MXSERIES
     * @param rowStates Row states to include
     * @param type Result set option passed to the query
     * @return The result set, null on errors
     */
    public static ResultSet queryMxDataMxSeries(
        Connector conn, Connection db, String[] mxSeries, int rowStates, int type
    ) {
        if ( db == null ) throw new NullPointerException();
        // An empty array would leave "in ()" in the SQL, so it is rejected up front along with
        // null.
        if ( mxSeries == null || mxSeries.length == 0 ) throw new NullPointerException();
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_MXDATA_MXSERIES", conn, true);
            rset=DbUtils.executeQuery(
                db, 
                sql.replaceAll("(%rowstates%)", DbUtils.rowStates(rowStates))
                    .replaceAll("(%mxseries%)", seriesList(mxSeries)),
                type
            );
        }
        catch (Exception e) {
            // Failures are only logged with the caller's name. Callers see them as a null return.
            AppContext.logEvent("BATTMAN-0043", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(e.getMessage())});
        }
        // The result set is returned open and is null when the query failed. The caller must check
        // for null and close it.
        return rset;
    }

    /**
     * Queries the first row of each series in table MXDATA for the given values of MXSERIES. 
     * @param conn Database connector
     * @param db Connection for executing the SQL
     * @param mxSeries Values of MXSERIES
     * @param rowStates Row states to include
     * @param type Result set option passed to the query
     * @return The result set, null on errors
     */
    public static ResultSet queryMxDataFirstRows(
        Connector conn, Connection db, String[] mxSeries, int rowStates, int type
    ) {
        if ( db == null ) throw new NullPointerException();
        if ( mxSeries == null || mxSeries.length == 0 ) throw new NullPointerException();
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_MXDATA_FIRSTROWS", conn, true);
            rset=DbUtils.executeQuery(
                db,
                sql.replaceAll("(%rowstates%)", DbUtils.rowStates(rowStates))
                   .replaceAll("(%mxseries%)", seriesList(mxSeries)),
                type
            );
        }
        catch (Exception e) {
            AppContext.logEvent("BATTMAN-0044", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(e.getMessage())});
        }
        return rset;
    }

    /**
     * Queries the last row of each series in table MXDATA for the given values of MXSERIES. 
     * @param conn Database connector
     * @param db Connection for executing the SQL
     * @param mxSeries Values of MXSERIES
     * @param rowStates Row states to include
     * @param type Result set option passed to the query
     * @return The result set, null on errors
     */
    public static ResultSet queryMxDataLastRows(
        Connector conn, Connection db, String[] mxSeries, int rowStates, int type
    ) {
        if ( db == null ) throw new NullPointerException();
        if ( mxSeries == null || mxSeries.length == 0 ) throw new NullPointerException();
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_MXDATA_LASTROWS", conn, true);
            rset=DbUtils.executeQuery(
                db, 
                sql.replaceAll("(%rowstates%)", DbUtils.rowStates(rowStates))
                   .replaceAll("(%mxseries%)", seriesList(mxSeries)),
                type
            );
        }
        catch (Exception e) {
            AppContext.logEvent("BATTMAN-0045", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(e.getMessage())});
        }
        return rset;
    }
    
    /**
     * Builds the quoted, comma separated list of series values as SQL string literals.
     * @param mxSeries Values of MXSERIES
     * @return The list, usable as a regex replacement
     */
    private static String seriesList(String[] mxSeries) {
        String[] quoted=new String[mxSeries.length];
        for ( int i=0; i < mxSeries.length; i++ ) {
            // Single quotes are doubled so that each value stays inside its own SQL string
            // literal. Null entries are passed on unchanged.
            quoted[i] = mxSeries[i] == null ? null : mxSeries[i].replace("'", "''");
        }
        // replaceAll treats $ and \ in the replacement text as group references and escapes, so
        // the finished list is quoted to be inserted literally. For example {"a", "b'c"} becomes
        // 'a','b''c'.
        return Matcher.quoteReplacement(new DelimitedList(",", quoted, "'", "'").toString());
    }

    /**
     * Counts the number of batteries in PREVENTION. 
     * @param conn The connector to use
     * @param db The connection to use
     * @return Number of batteries or <code>-1</code> on errors
     */
    public static int countPreventions(Connector conn, Connection db) {
        if ( db == null ) throw new NullPointerException();
        int result=-1;
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_PREVENTION_COUNT", conn, true); 
            rset=DbUtils.executeQuery(db, sql, ResultSet.CONCUR_READ_ONLY);
            // sum() over an empty table yields SQL NULL, which getInt reads as 0. So 0 means no
            // rows, and only a failure gives -1. The COUNT alias is never read, because the value
            // is taken by column index.
            if ( rset != null && rset.next() ) result=rset.getInt(1);
        }
        catch (Exception e) {
            AppContext.logException(e);
        }
        finally {
            // The result set is closed on every path, including after an exception.
            DbUtils.close(rset);
        }
        return result;
    }

    /**
     * Sums the battery weight in PREVENTION. 
     * @param conn The connector to use
     * @param db The connection to use
     * @return Sum of the recorded battery weights or <code>-1</code> on errors
     */
    public static int sumPreventionWeight(Connector conn, Connection db) {
        if ( db == null ) throw new NullPointerException();
        int result=-1;
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_PREVENTION_WEIGHT", conn, true); 
            rset=DbUtils.executeQuery(db, sql, ResultSet.CONCUR_READ_ONLY);
            if ( rset != null && rset.next() ) {
                // The WEIGHT query also aliases its sum as COUNT. Reading by index keeps that
                // harmless, and an empty table yields 0.
                result=rset.getInt(1);
            }
        }
        catch (Exception e) {
            AppContext.logException(e);
        }
        finally {
            DbUtils.close(rset);
        }
        return result;
    }

    /**
     * Sums the weights of all active rechargeable batteries, looked up by battery size. 
     * @param conn The connector to use
     * @param db The connection to use
     * @param weight Weight per battery size
     * @return Total weight or <code>-1</code> on errors
     */
    public static int sumTotalWeight(Connector conn, Connection db, Hashtable weight) {
        if ( db == null ) throw new NullPointerException();
        if ( weight == null ) throw new NullPointerException();
        int result=-1;
        ResultSet rset=null;
        try {
            String sql=AppContext.getSql(MeasurementData.class, "QUERY_TOTAL_WEIGHT", conn, true); 
            rset=DbUtils.executeQuery(db, sql, ResultSet.CONCUR_READ_ONLY);
            // A null result set counts as an error (-1). A query that returns no rows counts as a
            // total of 0.
            if ( rset == null ) return -1;
            result = 0;
            while ( rset.next() ) {
                String size=BatteryQueries.getSize(DbUtils.toRecord(rset, conn), null);
                // Sizes are trimmed before the lookup. Sizes missing from the table contribute
                // nothing. For example, sizes "AA ", "AA" and "C" with weight {AA=23} give 46.
                if ( size != null && weight.containsKey(size.trim()) ) {
                    // Values in the table must be Integer. Any other type throws
                    // ClassCastException, which the catch below turns into -1.
                    result += ((Integer) weight.get(size.trim())).intValue();
                }
            }
        }
        catch (Exception e) {
            AppContext.logException(e);
            return -1;
        }
        finally {
            DbUtils.close(rset);
        }
        return result;
    }

     /**
     * Obtains the plot color associated with a specific 
     * Measurement type key. If the key is unknown, the 
     * default color will be returned as a fall back.
     * @param key Measurement type id
     * @param dflt Fall back
     * @return The associated color
     */
    public static Color colorForKey(String key, Color dflt) {
        if ( key != null ) {
            // Keys match exactly and are case sensitive. A null or unlisted key falls back to
            // dflt.
            if ( "VOLTAGE".equals(key) ) return ColorScheme.VOLTAGE_COLOR;
            if ( "CURRENT".equals(key) ) return ColorScheme.CURRENT_COLOR;
            if ( "CCAP".equals(key) ) return ColorScheme.CCAP_COLOR;
            if ( "DCAP".equals(key) ) return ColorScheme.DCAP_COLOR;
            if ( "POWER".equals(key) ) return ColorScheme.POWER_COLOR;
            if ( "ENERGY".equals(key) ) return ColorScheme.ENERGY_COLOR;
            if ( "TEMP".equals(key) ) return ColorScheme.TEMP_COLOR;
            if ( "IR".equals(key) ) return ColorScheme.IR_COLOR;
        }
        return dflt;
    }
    
    /**
     * Fills a combo box with the possible step types: 
     * Charge, Discharge, Idle.
     * @param box The combo box 
     * @param selected The key of the item to select, may be <code>null</code>
     */
    public static void fillStepBox(JComboBox box, String selected) {
        // Step keys are "C", "D" and "I". Items are appended without clearing the box, and an
        // unknown key selects nothing explicitly.
        ComboItem sel=null;
        ComboItem item=new ComboItem("C", AppContext.getText(MeasurementData.class, "TEXT_STEP_CHARGE"));
        box.addItem(item); 
        if ( selected != null && selected.equals("C") ) sel=item;
        item=new ComboItem("D", AppContext.getText(MeasurementData.class, "TEXT_STEP_DISCHARGE"));
        box.addItem(item); 
        if ( selected != null && selected.equals("D") ) sel=item;
        item=new ComboItem("I", AppContext.getText(MeasurementData.class, "TEXT_STEP_IDLE"));
        box.addItem(item); 
        if ( selected != null && selected.equals("I") ) sel=item;
        if ( sel != null ) box.setSelectedItem(sel);
    }

}
