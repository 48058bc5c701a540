/*
 * Holds the named SQL templates and static helpers for catalog battery rows and the user's own
 * battery rows. Query methods fetch a template with AppContext.getSql, fill its value placeholders
 * with a row-state filter and escaped or number-checked values, and run it through
 * DbUtils.executeQuery, returning the open ResultSet for the caller to read and close. Combo
 * fillers and the two editor launchers turn those results into Swing items and status-bar
 * messages. Row accessors read one ResultRow, falling back to catalog columns or a caller default,
 * and feed the detail HTML, one-line summaries and charge ratio profiles. Query failures are
 * logged and give a null result, while missing required arguments throw NullPointerException
 * before any SQL is built.
 */
package com.lf.battman.db.battery;

import com.lf.battman.core.AppContext;
import com.lf.battman.core.ColorScheme;
import com.lf.battman.core.ConnectionHolder;
import com.lf.battman.core.ServiceFactory;
import com.lf.battman.gui.MainWindow;
import com.lf.battman.session.view.SessionManager;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.SqlQueries;
import com.lf.commons.db.SqlQuery;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.service.ServiceProvider;
import com.lf.commons.service.ServiceRegistry;
import com.lf.commons.util.CommonUtils;
import com.lf.commons.util.DelimitedList;
import com.lf.commons.util.NumberUtils;
import com.lf.commons.util.TextTable;
import com.lf.commons.ui.Icons;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.JComboBox;

import lombok.SneakyThrows;

/**
 * Each entry pairs a template name with its placeholders and sample values. The methods below
 * replace only value placeholders such as %rowstates%, %baids%, %myids%, %sizes%, %phases%,
 * %myname% and %myid%; none of them touches the table placeholders like %BATTERY%. The templates
 * write "in %rowstates%" without parentheses, so the row-state text must carry its own, as the
 * samples show. The QUERY_*_ALL lookups group by value and row state, so one value can come back
 * once per state; fillComboBox keeps only the first. QUERY_MYBATTERY_BATTERY_MYID coalesces own
 * columns over catalog columns, so a null own value reads as the catalog value under the MY*
 * alias.
 */
@SqlQueries(
        queries = {
                @SqlQuery(name = "QUERY_BATTERY_ALL"       , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BAID as OBJECT, %BATTERY%.BANAME as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% order by BANAME"          , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_BATTERY_BAID"      , placeholders = "%BATTERY%,%rowstates%,%baids%", sql = "select %BATTERY%.* from %BATTERY% where BAROWSTATE in %rowstates% and BAID in (%baids%)"                                             , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I', 'D')\",42"   ),
                @SqlQuery(name = "QUERY_SIZE_ALL"          , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BASIZE as OBJECT, %BATTERY%.BASIZE as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and trim(%BATTERY%.BASIZE) <> ' ' group by BASIZE,BAROWSTATE order by BASIZE"                                         , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_SIZE_OTHER_ALL"    , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BASIZEOTHER as OBJECT, %BATTERY%.BASIZEOTHER as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and trim(%BATTERY%.BASIZEOTHER) <> ' ' group by BASIZEOTHER,BAROWSTATE order by BASIZEOTHER"  , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_CELLTYPE_ALL"      , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BACELLTYPE as OBJECT, %BATTERY%.BACELLTYPE as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and trim(%BATTERY%.BACELLTYPE) <> ' ' group by BACELLTYPE,BAROWSTATE order by BACELLTYPE", testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_CAPAUNIT_ALL"      , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BACAPAUNIT as OBJECT, %BATTERY%.BACAPAUNIT as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and trim(%BATTERY%.BACAPAUNIT) <> ' ' group by BACAPAUNIT,BAROWSTATE order by BACAPAUNIT"  , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_YEAR_ALL"          , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BAYEAR as OBJECT, %BATTERY%.BAYEAR as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and BAYEAR is not NULL group by BAYEAR,BAROWSTATE order by BAYEAR"                                                 , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "QUERY_IEC_ALL"           , placeholders = "%BATTERY%,%rowstates%"        , sql = "select %BATTERY%.BAIEC as OBJECT, %BATTERY%.BAIEC as TEXT, %BATTERY%.BAROWSTATE as ROWSTATE from %BATTERY% where BAROWSTATE in %rowstates% and trim(%BATTERY%.BAIEC) <> ' ' group by BAIEC,BAROWSTATE order by BAIEC"                         , testable = true, samples = "BATTMANDATA.BATTERY,\"('A', 'I')\""           ),
                @SqlQuery(name = "SELECT_FOR_UPDATE_BATTERY_BAOGID", placeholders = "%BATTERY%,%ogids%"    , sql = "select %BATTERY%.* from %BATTERY% where BAOGID in (%ogids%)"     , testable = true, samples = "BATTMANDATA.BATTERY,1"                    , concurrency = "CONCUR_UPDATABLE"   ),
                @SqlQuery(name = "QUERY_BATTERY_UNIQUE_BANAME", placeholders = "%BATTERY%,%baname%"        , sql = "select BANAME,BAID from %BATTERY% where BANAME='%baname%'"     , testable = true, samples = "BATTMANDATA.BATTERY,MYBATT"   ),
                @SqlQuery(name = "QUERY_CATEGORY_ALL"      , placeholders = "%MYBATTERY%,%rowstates%"      , sql = "select distinct(%MYBATTERY%.MYCATEGORY) as OBJECT, %MYBATTERY%.MYCATEGORY as TEXT from %MYBATTERY% where MYROWSTATE in %rowstates% and length(trim(MYCATEGORY)) >= 1 order by MYCATEGORY"                    , testable = true, samples = "BATTMANDATA.MYBATTERY,\"('A', 'I')\""         ),
                @SqlQuery(name = "QUERY_MYBATTERY_MYID"    , placeholders = "%MYBATTERY%,%rowstates%,%myids%", sql = "select %MYBATTERY%.* from %MYBATTERY% where MYROWSTATE in %rowstates% and MYID in (%myids%)"                                       , testable = true, samples = "BATTMANDATA.MYBATTERY,\"('A', 'I', 'D')\",\"42,43\""      ),
                @SqlQuery(name = "QUERY_MYBATTERY_SIZE"    , placeholders = "%MYBATTERY%,%BATTERY%,%rowstates%,%sizes%"                    ,              sql = "select MYID,MYNAME from %MYBATTERY% left outer join %BATTERY% on BAID=MYBAID where MYROWSTATE in %rowstates% and (MYSIZE in (%sizes%) or BASIZE in (%sizes%)) and (MYRECHARGEABLE = 'Y' or BARECHARGEABLE = 'Y') order by MYNAME ", testable = true, samples = "BATTMANDATA.MYBATTERY,BATTMANDATA.BATTERY,\"('A')\",\"'AAA','AA','D'\""       ),
                @SqlQuery(name = "QUERY_MYBATTERY_BATTERY_MYID", placeholders = "%MYBATTERY%,%BATTERY%,%VWLICURRENTPHASE%,%rowstates%,%myids%"                , sql = "select MYID,MYBAID,coalesce(MYOGID,BAOGID) as MYOGID,MYDEALOGID,MYNAME,BANAME,LIPHASE,MYCATEGORY,coalesce(MYSIZE,BASIZE) as MYSIZE,MYIEC,BAIEC,coalesce(MYSIZEOTHER,BASIZEOTHER) as MYSIZEOTHER,coalesce(MYCELLTYPE,BACELLTYPE) as MYCELLTYPE,coalesce(MYVOLTAGE,BAVOLTAGE) as MYVOLTAGE,coalesce(MYCAPACITY,BACAPACITY) as MYCAPACITY,coalesce(MYCAPAUNIT,BACAPAUNIT) as MYCAPAUNIT,coalesce(MYRECHARGEABLE,BARECHARGEABLE) as MYRECHARGEABLE,coalesce(MYSTDCHARGEH,BASTDCHARGEH) as MYSTDCHARGEH,coalesce(MYSTDCHARGEMA,BASTDCHARGEMA) as MYSTDCHARGEMA,coalesce(MYFSTCHARGEH,BAFSTCHARGEH) as MYFSTCHARGEH,coalesce(MYFSTCHARGEMA,BAFSTCHARGEMA) as MYFSTCHARGEMA,coalesce(MYID1,BAID1) as MYID1,coalesce(MYID2,BAID2) as MYID2,coalesce(MYYEAR,BAYEAR) as MYYEAR,coalesce(MYPHOTO,BAPHOTO) as MYPHOTO,coalesce(MYPHOTONAME,BAPHOTONAME) as MYPHOTONAME,coalesce(MYURL,BAURL) as MYURL,coalesce(MYCOMMENT,BACOMMENT) as MYCOMMENT,MYORDERID,MYORDERDATE,MYPRICE,MYCURRENCY,MYWARRANTY,MYROWSTATE,MYCREATED,MYCRUSER,MYCHANGED,MYCHUSER from %MYBATTERY% left outer join %BATTERY% on BAID=MYBAID left outer join %VWLICURRENTPHASE% on LIMYID=MYID where MYROWSTATE in %rowstates% and MYID in (%myids%) order by MYNAME ",               testable = true, samples = "BATTMANDATA.MYBATTERY,BATTMANDATA.BATTERY,BATTMANDATA.VWLICURRENTPHASE,\"('A', 'I', 'D')\",\"42,43\"" ),
                @SqlQuery(name = "QUERY_MYBATTERY_MYNAME_MYID", placeholders = "%MYBATTERY%,%BATTERY%,%VWLICURRENTPHASE%,%rowstates%,%myname%,%myid%"      , sql = "select MYID,MYNAME,LIPHASE, coalesce(MYSIZE,BASIZE) as MYSIZE, coalesce(MYCELLTYPE,BACELLTYPE) as MYCELLTYPE, coalesce(MYRECHARGEABLE,BARECHARGEABLE) as MYRECHARGEABLE, coalesce(MYVOLTAGE,BAVOLTAGE) as MYVOLTAGE, coalesce(MYCAPACITY,BACAPACITY) as MYCAPACITY , coalesce(MYCAPAUNIT,BACAPAUNIT) as MYCAPAUNIT, coalesce(MYPHOTO,BAPHOTO) as MYPHOTO from %MYBATTERY% left outer join %VWLICURRENTPHASE% on LIMYID=MYID left outer join %BATTERY% on BAID=MYBAID where MYROWSTATE in %rowstates% and (MYNAME='%myname%' or MYID=%myid%) order by MYNAME asc"                               ,                       testable = true, samples = "BATTMANDATA.MYBATTERY,BATTMANDATA.BATTERY,BATTMANDATA.VWLICURRENTPHASE,\"('A', 'I', 'D')\",MYBATT,42" ),
                @SqlQuery(name = "QUERY_MYBATTERY_ALL"     , placeholders = "%MYBATTERY%,%rowstates%"      , sql = "select %MYBATTERY%.MYID as OBJECT, %MYBATTERY%.MYNAME as TEXT, %MYBATTERY%.MYROWSTATE as ROWSTATE from %MYBATTERY% where MYROWSTATE in %rowstates% order by MYNAME"                                                                                                    , testable = true, samples = "BATTMANDATA.MYBATTERY,\"('A', 'I')\""         ),
                @SqlQuery(name = "SELECT_FOR_UPDATE_MYBATTERY_MYBAID", placeholders = "%MYBATTERY%,%baids%"   , sql = "select %MYBATTERY%.* from %MYBATTERY% where MYBAID in (%baids%)"   , testable = true, samples = "BATTMANDATA.MYBATTERY,1"                , concurrency = "CONCUR_UPDATABLE" ),
                @SqlQuery(name = "SELECT_FOR_UPDATE_MYBATTERY_MYOGID", placeholders = "%MYBATTERY%,%ogids%"   , sql = "select %MYBATTERY%.* from %MYBATTERY% where MYOGID in (%ogids%)"   , testable = true, samples = "BATTMANDATA.MYBATTERY,1"                , concurrency = "CONCUR_UPDATABLE" ),
                @SqlQuery(name = "SELECT_FOR_UPDATE_MYBATTERY_MYDEALOGID", placeholders = "%MYBATTERY%,%ogids%", sql = "select %MYBATTERY%.* from %MYBATTERY% where MYDEALOGID in (%ogids%)", testable = true, samples = "BATTMANDATA.MYBATTERY,1"           , concurrency = "CONCUR_UPDATABLE" ),
                @SqlQuery(name = "QUERY_MYBATTERY_MYID_LIPHASE", placeholders = "%MYBATTERY%,%VWLICURRENTPHASE%,%rowstates%,%myids%,%phases%"                , sql = "select %MYBATTERY%.* from %MYBATTERY% left outer join %VWLICURRENTPHASE% on LIMYID=MYID where MYROWSTATE in %rowstates% and MYID in (%myids%) and LIPHASE in (%phases%) " , testable = true, samples = "BATTMANDATA.MYBATTERY,BATTMANDATA.VWLICURRENTPHASE,\"('A', 'I', 'D')\",1,'DEPLOYED'" ),
                @SqlQuery(name = "QUERY_MYBATTERY_UNIQUE_MYNAME", placeholders = "%MYBATTERY%,%myname%"       , sql = "select MYNAME,MYID from %MYBATTERY% where MYNAME='%myname%'"    , testable = true, samples = "BATTMANDATA.MYBATTERY,MYBATT" )
        }
)
public class BatteryQueries {

    // Internationalization properties
    @com.lf.commons.i18n.Messages(messages = {
            @com.lf.commons.i18n.Message(key = "EDITOR_NO_CONNECTOR"      , text = "Please connect to a database first"),
            @com.lf.commons.i18n.Message(key = "BATTERY_EDITOR_CANCEL"    , text = "Battery data remains unchanged"),
            @com.lf.commons.i18n.Message(key = "BATTERY_EDITOR_SAVED"     , text = "Successfully updated battery data"),
            @com.lf.commons.i18n.Message(key = "BATTERY_EDITOR_ERROR"     , text = "Error: Battery data could not be opened!"),
            @com.lf.commons.i18n.Message(key = "MYBATTERY_EDITOR_CANCEL"  , text = "My battery data remains unchanged"),
            @com.lf.commons.i18n.Message(key = "MYBATTERY_EDITOR_SAVED"   , text = "Successfully updated my battery data"),
            @com.lf.commons.i18n.Message(key = "MYBATTERY_EDITOR_ERROR"   , text = "Error: My battery data could not be opened!"),
            @com.lf.commons.i18n.Message(key = "TIMEUNIT_SECONDS"         , text= "seconds"),
            @com.lf.commons.i18n.Message(key = "TIMEUNIT_MINUTES"         , text= "minutes"),
            @com.lf.commons.i18n.Message(key = "TIMEUNIT_HOURS"           , text= "hours"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_TYPE"        , text = "Battery Type"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_SIZE"        , text = "Size"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_IEC"         , text = "IEC Name"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_OTHER"       , text = "Other Sizes"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_CELL"        , text = "Cell Type"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_VOLTAGE"     , text = "Voltage"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_CAPACITY"    , text = "Capacity"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_CATEGORY"    , text = "Category"),
            @com.lf.commons.i18n.Message(key = "HTML_BATTERY_COMMENT"     , text = "Comment"),
            @com.lf.commons.i18n.Message(key = "HTML_RESULT_STDCHARGE"    , text = "Standard Charge"),
            @com.lf.commons.i18n.Message(key = "HTML_RESULT_FSTCHARGE"    , text = "Fast Charge"),
            @com.lf.commons.i18n.Message(key = "HTML_RESULT_STDDISCHARGE" , text = "Standard Discharge"),
            @com.lf.commons.i18n.Message(key = "HTML_RESULT_FSTDISCHARGE" , text = "Fast Discharge")
    })
    public BatteryQueries()
    throws java.lang.InstantiationException {
        // The i18n Messages annotation on this constructor holds the texts that every
        // AppContext.getText(BatteryQueries.class, key) call in this class looks up.
        super();
        // Outside design time the constructor always throws InstantiationException, so the class
        // is reached only through its static methods.
        if(!java.beans.Beans.isDesignTime()) {
            throw new java.lang.InstantiationException("Do not use this constructor!");
        }
    }


    /*****************************************************
     *
     * Handle an edit request for battery data.
     *
     *****************************************************/

    public static Vector editBatteryData(String[] pks, int mode, String query) {
        // Opens the battery editor over the rows named by pks and returns the editor's result
        // Vector, or null when no connected connector exists and the dialog is never shown.
        Vector rc                                 = null;
        ServiceFactory sf                         = ServiceFactory.getInstance();
        com.lf.commons.gui.editor.EditorDialog be = null;
        MainWindow mw                             = AppContext.getInstance().getMainWindow();
        // A connector that exists but reports itself as not connected is treated like a missing
        // one, so the editor is opened only over a live connection.
        com.lf.commons.db.Connector conn = ConnectionHolder.getConnector();
        if(conn != null && !conn.isConnected()) {
            conn = null;
        }
        if(conn != null) {
            // The editor comes from the ServiceFactory on each call; mode, model and filter are
            // set before showDialog so the dialog opens already loaded.
            be = (com.lf.commons.gui.editor.EditorDialog)sf.getService(ServiceFactory.BATTERY_EDITOR);
            be.setMode(mode);
            // BatteryData.load reads the rows for pks through the same connector that was just
            // checked.
            be.setModel(com.lf.battman.data.BatteryData.load(pks, conn));
            // A null or empty filter leaves the editor's own filter as it is.
            if(query != null && !query.isEmpty()) {
                be.setFilter(query);
            }
            // showDialog results: 1 means saved, 2 means cancelled, and any other value is
            // reported as an error that stays on the status bar for 30 seconds instead of 5.
            int res = be.showDialog();
            if(res == 1) {
                String text = AppContext.getText(BatteryQueries.class, "BATTERY_EDITOR_SAVED");
                mw.getStatusBar().showMessage(text, MessageType.INFO, 5000);
            }
            else if(res == 2) {
                String text = AppContext.getText(BatteryQueries.class, "BATTERY_EDITOR_CANCEL");
                mw.getStatusBar().showMessage(text, MessageType.INFO, 5000);
            }
            else {
                String text = AppContext.getText(BatteryQueries.class, "BATTERY_EDITOR_ERROR");
                mw.getStatusBar().showMessage(text, MessageType.ERROR, 30000);
            }
            // The result is read after the dialog closes and in all three outcomes, including the
            // error case.
            rc = be.getResult();
        }
        else {
            // No live connector: only an error message is shown and the method returns null.
            String text = AppContext.getText(BatteryQueries.class, "EDITOR_NO_CONNECTOR");
            mw.getStatusBar().showMessage(text, MessageType.ERROR, 15000);
        }
        return(rc);
    }


    /*****************************************************
     *
     * Query a battery by ID.
     *
     *****************************************************/

    public static ResultSet queryBatteryById(com.lf.commons.db.Connector conn, Connection db, String[] baids, int states, int type) {
        // The argument checks run outside the try, so a null connection or empty ID array reaches
        // the caller as NullPointerException instead of being logged.
        ResultSet rs = null;
        if(db == null || baids == null || baids.length == 0) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_BATTERY_BAID", conn, true);
            // DbUtils.rowStates turns the states value into the parenthesized list that follows
            // "in" in the template.
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // numericIds re-renders every ID as a plain long, so " 42" becomes "42"; a non-numeric
            // ID throws NumberFormatException, which the catch below logs, and the method returns
            // null. Matcher.quoteReplacement keeps any "$" or "\" in the list from being read as a
            // group reference by replaceAll.
            query = query.replaceAll("(%baids%)", Matcher.quoteReplacement((new DelimitedList(",", numericIds(baids))).toString()));
            // The type argument goes to DbUtils.executeQuery as the concurrency mode; callers here
            // pass ResultSet.CONCUR_READ_ONLY. The returned ResultSet is owned and closed by the
            // caller.
            rs = DbUtils.executeQuery(db, query, type);
        }
        catch(Exception ex) {
            // The message is wrapped in String.valueOf because getMessage may return null; the
            // caller name fills the %caller% slot of the event text.
            AppContext.logEvent("BATTMAN-0031", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Handle an edit request for my battery data.
     *
     *****************************************************/

    public static Vector editMyBatteryData(String[] pks, int mode, String query) {
        // Same flow as editBatteryData, but over the MyBattery editor service and MyBatteryData,
        // with the MYBATTERY_* status texts.
        Vector rc                               = null;
        ServiceFactory sf                       = ServiceFactory.getInstance();
        com.lf.commons.gui.editor.EditorDialog be = null;
        MainWindow mw                           = AppContext.getInstance().getMainWindow();
        com.lf.commons.db.Connector conn = ConnectionHolder.getConnector();
        // A connector that is present but not connected counts as absent, leading to the
        // EDITOR_NO_CONNECTOR message and a null return.
        if(conn != null && !conn.isConnected()) {
            conn = null;
        }
        if(conn != null) {
            be = (com.lf.commons.gui.editor.EditorDialog)sf.getService(ServiceFactory.MYBATTERY_EDITOR);
            be.setMode(mode);
            be.setModel(com.lf.battman.data.MyBatteryData.load(pks, conn));
            if(query != null && !query.isEmpty()) {
                be.setFilter(query);
            }
            // Result code 1 is reported as saved, 2 as cancelled, and any other value as an error
            // shown for 30 seconds.
            int res = be.showDialog();
            if(res == 1) {
                String text = AppContext.getText(BatteryQueries.class, "MYBATTERY_EDITOR_SAVED");
                mw.getStatusBar().showMessage(text, MessageType.INFO, 5000);
            }
            else if(res == 2) {
                String text = AppContext.getText(BatteryQueries.class, "MYBATTERY_EDITOR_CANCEL");
                mw.getStatusBar().showMessage(text, MessageType.INFO, 5000);
            }
            else {
                String text = AppContext.getText(BatteryQueries.class, "MYBATTERY_EDITOR_ERROR");
                mw.getStatusBar().showMessage(text, MessageType.ERROR, 30000);
            }
            // The editor's result is returned whatever the dialog outcome was.
            rc = be.getResult();
        }
        else {
            String text = AppContext.getText(BatteryQueries.class, "EDITOR_NO_CONNECTOR");
            mw.getStatusBar().showMessage(text, MessageType.ERROR, 15000);
        }
        return(rc);
    }


    /*****************************************************
     *
     * Query my battery by ID.
     *
     *****************************************************/

    public static ResultSet queryMyBatteryById(com.lf.commons.db.Connector conn, Connection db, String[] myids, int states, int type) {
        // Required arguments are checked before the try, so their absence throws instead of being
        // logged.
        ResultSet rs = null;
        if(db == null || myids == null || myids.length == 0) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_MYID", conn, true);
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // IDs are parsed as longs first, so only digits and an optional minus sign reach the
            // SQL; a bad ID ends in the logged catch and a null return.
            query = query.replaceAll("(%myids%)", Matcher.quoteReplacement((new DelimitedList(",", numericIds(myids))).toString()));
            // The caller receives an open ResultSet and must close it; null means the query failed
            // and was logged.
            rs = DbUtils.executeQuery(db, query, type);
        }
        catch(Exception ex) {
            AppContext.logEvent("BATTMAN-0032", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Fill a combobox with time units.
     *
     *****************************************************/

    public static void fillTimeUnitCombo(JComboBox box, String seltimeunit, boolean empty) {
        // vals and texts are index-aligned: vals[i] is the stored value and texts[i] its localized
        // label, so the two arrays must change together.
        String vals[] = {"SECONDS", "MINUTES", "HOURS"};
        String texts[] = {AppContext.getText(BatteryQueries.class, "TIMEUNIT_SECONDS"), AppContext.getText(BatteryQueries.class, "TIMEUNIT_MINUTES"), AppContext.getText(BatteryQueries.class, "TIMEUNIT_HOURS")};
        // Filling and preselection of seltimeunit are left to DeviceQueries.fillItems.
        DeviceQueries.fillItems(box, vals, texts, seltimeunit, empty);
    }


    /*****************************************************
     *
     * Fill a combobox with battery current units data.
     *
     *****************************************************/

    public static void fillCurrentUnitCombo(JComboBox box, String selcurrentunit, boolean empty) {
        // The unit strings serve as both stored value and displayed text, so nothing here is
        // localized.
        String values[]                        = {"mA", "A"};
        DeviceQueries.fillItems(box, values, values, selcurrentunit, empty);
    }


    /*****************************************************
     *
     * Fill a combobox with battery capacity units data.
     *
     *****************************************************/

    public static void fillCapacityUnitCombo(JComboBox box, String selcapacityunit, boolean empty) {
        // As with the current units, "mAh" and "Ah" are both key and label; normalizeCapacity
        // accepts exactly these two strings.
        String values[]                        = {"mAh", "Ah"};
        DeviceQueries.fillItems(box, values, values, selcapacityunit, empty);
    }


    /*****************************************************
     *
     * Fill a combobox using a query.
     *
     *****************************************************/

    public static void fillComboBox(JComboBox box, com.lf.commons.db.Connector conn, Connection db, String query, String selvalue, boolean empty) {
        // Fills box from a query whose columns are OBJECT (key), TEXT (label) and optionally
        // ROWSTATE, marking inactive or archived entries, and preselects the item whose key equals
        // selvalue.
        String selkey       = null;
        String key          = null;
        ResultSet rs        = null;
        String str          = null;
        URL url             = null;
        String text         = null;
        Vector templates    = null;

        // All four inputs must be non-null; the check runs before the try, so a missing one throws
        // instead of being logged.
        if(box == null || conn == null || db == null || query == null) {
            throw(new NullPointerException());
        }
        try {
            // templates records each plain word already added, which is what the duplicate check
            // below compares against.
            templates = new Vector(0);
            // The empty icon is put in front of plain and struck-through entries so their text
            // lines up with archived entries that show a real icon.
            url = com.lf.commons.gui.combo.ComboUtils.class.getResource("/com/lf/commons/resource/empty_16.png");
            // The empty entry
            if(empty) {
                // The optional blank entry goes first, with an empty key and text.
                box.addItem(new com.lf.commons.gui.combo.ComboItem("", ""));
            }
            // Add all options from query
            for(rs = DbUtils.executeQuery(db, query, ResultSet.CONCUR_READ_ONLY); rs != null && rs.next(); ) {
                // String.valueOf turns numeric keys such as a year into text, and a null OBJECT
                // into the string "null".
                key = String.valueOf(rs.getObject("OBJECT"));
                str = rs.getString("TEXT");
                // TEXT is split on single spaces and each word becomes its own item with the row's
                // key; for example TEXT "AA R6" adds "AA" and "R6", both keyed by that row's
                // OBJECT. A null TEXT throws into the outer catch and ends filling with the items
                // added so far.
                for(String part : str.split(" ")) {
                    text = part;
                    // The check uses the plain word before it is wrapped in HTML. When a value
                    // comes back once as active and once as inactive, only the first row in query
                    // order is shown, with that row's marking.
                    if(!templates.contains(text)) {
                        // Do not add duplicates
                        templates.addElement(text);
                        try {
                            // Add inactive/archived flag if this rowstate is archived
                            int rowstates = DbUtils.parseRowState(rs.getString("ROWSTATE"));
                            if((rowstates & 2) == 2) {
                                text = "<html>" +
                                       "<table border='0' cellspacing='0' cellpadding='0'>" +
                                       "<tr><td align='center'><img src='" + url + "'/></td><td align='center'>&nbsp;<s>" + text + "</s></td></tr>" +
                                       "</table>" +
                                       "</html>";
                            }
                            else if((rowstates & 4) == 4) {
                                text = "<html>" +
                                       "<table border='0' cellspacing='0' cellpadding='0'>" +
                                       "<tr><td align='center'><img src='" + Icons.ARCHIVED_ICON + "'/></td><td align='center'>&nbsp;" + text + "</td></tr>" +
                                       "</table>" +
                                       "</html>";
                            }
                            else {
                                text = "<html>" +
                                       "<table border='0' cellspacing='0' cellpadding='0'>" +
                                       "<tr><td align='center'><img src='" + url + "'/></td><td align='center'>&nbsp;" + text + "</td></tr>" +
                                       "</table>" +
                                       "</html>";
                            }
                        }
                        catch(Exception ex) {
                            // The rowstate is probably not selected
                            // so silently ignore this error.
                        }
                        // The item is added even when the row-state lookup failed, only without
                        // the HTML wrapper.
                        box.addItem(new com.lf.commons.gui.combo.ComboItem(key, text));
                        // Selection is matched on the key, not on the displayed text; with several
                        // matching rows the last one is kept.
                        if(selvalue != null && selvalue.equals(key)) {
                            selkey = key;
                        }
                    }
                }
            }
            // Preselection waits until all items are in, then finds the item again by key through
            // ComboUtils.findItem.
            if(selkey != null) {
                box.setSelectedItem(com.lf.commons.gui.combo.ComboUtils.findItem(box, selkey));
            }
        }
        catch(Exception ex) {
            // Any failure in executing or reading the query is logged, and the box keeps the items
            // added before it.
            AppContext.logException(ex);
        }
        finally {
            // The finally clears templates whatever the outcome; the box itself is not cleared.
            if(templates != null) {
                templates.removeAllElements();
            }
        }
        // This runs after the try, so the result set is closed after success and after a logged
        // failure alike.
        DbUtils.close(rs);
    }


    /*****************************************************
     *
     * Query my battery sizes.
     *
     *****************************************************/

    public static ResultSet queryMyBatterySizes(com.lf.commons.db.Connector conn, Connection db, String[] sizes, int states) {
        // sizes may be null, and then the size condition is dropped from the query; only db is
        // required.
        ResultSet rs = null;
        if(db == null) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_SIZE", conn, true);
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // pat is a regex for the whole size clause of the template, with [(] and [)] matching
            // literal parentheses, so the clause is replaced as one piece.
            String pat  = "(and [(]MYSIZE in [(]%sizes%[)] or BASIZE in [(]%sizes%[)][)])";
            String ins  = null;
            if(sizes != null) {
                // Sizes are quote-escaped by escapeLiterals and each is wrapped in single quotes,
                // e.g. {"AA","D"} gives 'AA','D'.
                ins = (new DelimitedList(",", escapeLiterals(sizes), "'", "'")).toString();
            }
            else {
                ins = "";
            }
            // With sizes the clause is rebuilt, e.g. "and (MYSIZE in ('AA','D') or BASIZE in
            // ('AA','D'))"; without sizes ins stays empty and the clause disappears, leaving the
            // row-state and rechargeable filters.
            if(sizes != null) {
                ins = "and (" +
                               "MYSIZE in (" + ins + ") or " +
                               "BASIZE in (" + ins + ")" +
                      ")";
            }
            query = query.replaceAll(pat, Matcher.quoteReplacement(ins));
            // Unlike the other queries this one is always read-only, because the method takes no
            // type argument.
            rs = DbUtils.executeQuery(db, query, ResultSet.CONCUR_READ_ONLY);
        }
        catch(Exception ex) {
            AppContext.logEvent("BATTMAN-0033", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Query my batteries and corresponding batteries.
     *
     *****************************************************/

    public static ResultSet queryMyBatteryBatteryById(com.lf.commons.db.Connector conn, Connection db, int states, int type, String[] myids) {
        // Note the argument order: states and type come before myids here, unlike
        // queryMyBatteryById.
        ResultSet rs = null;
        if(db == null || myids == null || myids.length == 0) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_BATTERY_MYID", conn, true);
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // The IDs go through numericIds, so a non-numeric ID is logged by the catch and gives
            // a null result.
            query = query.replaceAll("(%myids%)", Matcher.quoteReplacement((new DelimitedList(",", numericIds(myids))).toString()));
            // The rows carry own values coalesced over catalog values and the current loan phase,
            // which is the shape the ResultRow accessors and getCapacityAh read.
            rs = DbUtils.executeQuery(db, query, type);
        }
        catch(Exception ex) {
            AppContext.logEvent("BATTMAN-0034", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Query a battery by name or ID.
     *
     *****************************************************/

    public static ResultSet queryMyBatteryByNameId(com.lf.commons.db.Connector conn, Connection db, int states, int type, String myname, int myid) {
        // Returns rows whose name equals myname or whose ID equals myid, so either one alone is
        // enough to match.
        ResultSet rs = null;
        if(db == null || myname == null) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_MYNAME_MYID", conn, true);
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // Escape the name for use inside a quoted SQL literal
            query = query.replaceAll("(%myname%)", Matcher.quoteReplacement(myname.replace("'", "''")));
            // An int prints only digits and a minus sign, so no replacement quoting is needed.
            query = query.replaceAll("(%myid%)", String.valueOf(myid));
            rs = DbUtils.executeQuery(db, query, type);
        }
        catch(Exception ex) {
            AppContext.logEvent("BATTMAN-0035", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Fill a combobox with myname fields from all
     * open connectors.
     *
     *****************************************************/

    public static void fillMyBatteryCombo(ServiceRegistry registry, JComboBox combo, String selname, int selid) {
        // Appends to combo one item per matching own battery from every session connector, keyed
        // by DbUtils.createKey so the item carries its connector; items already in the combo are
        // kept.
        String connname             = null;
        String text                 = null;
        Object val                  = null;
        ResultSet rs                = null;
        Connection db               = null;
        SessionManager manager      = null;
        com.lf.commons.db.Connector[] conns = null;
        ServiceProvider[] providers = null;

        // Starts empty so that with no SessionManager provider the loop below does nothing and the
        // combo is left unchanged.
        conns = new com.lf.commons.db.Connector[]{};
        providers = registry.getProviders(SessionManager.class);
        if(providers.length >= 1) {
            // Only the first registered SessionManager is used; others are ignored.
            manager        = (SessionManager)providers[0];
            for(com.lf.commons.db.Connector found : manager.getSessions()) {
                // CommonUtils.append returns the array grown by one, which is cast back to the
                // connector array type.
                conns = (com.lf.commons.db.Connector[])CommonUtils.append(conns, found);
            }
        }
        for(com.lf.commons.db.Connector conn2 : conns) {
            rs = null;
            db = null;
            try {
                connname = conn2.getManager().getDisplayName((com.lf.commons.db.DatabaseConnection)conn2);
                // A fresh pooled connection is taken per connector and released in the finally
                // below.
                db = conn2.acquireConnection(conn2.getDefaultPool());
                // The states value 7 is passed to queryMyBatteryByNameId, which matches by name or
                // by ID.
                rs = queryMyBatteryByNameId(conn2, db, 7, ResultSet.CONCUR_READ_ONLY, selname, selid);
                if(rs != null) {
                    while(rs.next()) {
                        text = rs.getString("MYNAME");
                        // The connector's display name is added only when two or more connectors
                        // exist, e.g. "Cam1 [Home]", so equal names from different databases stay
                        // apart.
                        if(conns.length >= 2) {
                            text = text + " [" + connname + "]";
                        }
                        // The key comes from the current row together with its connector, so the
                        // selected item identifies both row and database.
                        val = DbUtils.createKey(rs, conn2);
                        combo.addItem(new com.lf.commons.gui.combo.ComboItem(val, text));
                    }
                }
            }
            catch(Exception ex) {
                // Continue with the next connector
                ;
            }
            finally {
                DbUtils.close(rs);
                try {
                    // This runs even when acquireConnection failed and db is still null. Any error
                    // while closing is ignored, and the loop goes on to the next connector.
                    conn2.releaseConnection(db, conn2.getDefaultPool());
                }
                catch(Exception e) {
                    ;
                }
            }
        }
    }


    /********************************************************************
     *
     * Fill combo box from all my batteries.
     *
     ********************************************************************/

    public static void fillMyBatteryAll(com.lf.commons.db.Connector conn, JComboBox box, String selvalue, boolean empty) {
        // conn must be non-null: the finally block calls releaseConnection on it as well as the
        // try.
        ResultSet rs         = null;
        Connection con       = null;
        String query         = null;

        try {
            con = conn.acquireConnection(conn.getDefaultPool());
            query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_ALL", conn, true);
            // The row-state filter is fixed to 3 here rather than taken from the caller.
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(3));
            // Filling, the blank entry and preselection of selvalue are left to ComboUtils.fill;
            // its last two flags are passed as false and true.
            com.lf.commons.gui.combo.ComboUtils.fill(box, conn, con, query, selvalue, empty, false, true);
        }
        catch(Exception ex) {
            // Do nothing here
        }
        finally {
            DbUtils.close(rs);
            // The pooled connection goes back in the finally, so it is returned even when the fill
            // fails.
            conn.releaseConnection(con, conn.getDefaultPool());
        }
    }


    /*****************************************************
     *
     * Query a my battery by ID and loan phase.
     *
     *****************************************************/

    public static ResultSet queryMyBatteryPhases(com.lf.commons.db.Connector conn, Connection db, String[] myids, int states, int type, String[] phases) {
        // Both myids and phases must be non-empty; either missing throws before any SQL is built.
        ResultSet rs = null;
        if(db == null || myids == null || myids.length == 0 || phases == null || phases.length == 0) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_MYID_LIPHASE", conn, true);
            query = query.replaceAll("(%rowstates%)", DbUtils.rowStates(states));
            // IDs are checked as numbers, while phases are quote-escaped and each wrapped in
            // single quotes, e.g. {"DEPLOYED"} gives 'DEPLOYED'.
            query = query.replaceAll("(%myids%)", Matcher.quoteReplacement((new DelimitedList(",", numericIds(myids))).toString()));
            query = query.replaceAll("(%phases%)", Matcher.quoteReplacement((new DelimitedList(",", escapeLiterals(phases), "'", "'")).toString()));
            // Although the phase view is outer-joined, the "LIPHASE in (...)" condition drops
            // batteries that have no phase row, because a null LIPHASE matches no list.
            rs = DbUtils.executeQuery(db, query, type);
        }
        catch(Exception ex) {
            AppContext.logEvent("BATTMAN-0036", Level.WARNING, new String[]{"(%caller%)", "%message%"}, new String[]{CommonUtils.getCaller(false), String.valueOf(ex.getMessage())});
        }
        return(rs);
    }


    /*****************************************************
     *
     * Escape values for use inside quoted SQL literals.
     *
     *****************************************************/

    private static String[] escapeLiterals(String[] values) {
        // Returns a new array with each single quote doubled, e.g. "O'Neil" becomes "O''Neil", so
        // the value stays inside its quoted SQL literal; null elements stay null and a null array
        // throws NullPointerException.
        String[] out = new String[values.length];
        for(int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? null : values[i].replace("'", "''");
        }
        return(out);
    }


    /*****************************************************
     *
     * Convert ID values into their numeric representation.
     *
     *****************************************************/

    private static String[] numericIds(String[] ids) {
        // Trims, parses and re-prints every ID, so " 007" becomes "7". Non-numeric text or a value
        // outside the long range throws NumberFormatException and a null element throws
        // NullPointerException; the calling query methods catch these and return null.
        String[] out = new String[ids.length];
        for(int i = 0; i < ids.length; i++) {
            out[i] = String.valueOf(Long.parseLong(ids[i].trim()));
        }
        return(out);
    }


    /*****************************************************
     *
     * Normalize battery capacity: convert from one capacity
     * unit into another.
     *
     * The unit designator is either 'mAh' or 'Ah'.
     *
     *****************************************************/

    public static double normalizeCapacity(double raw_capacity, String raw_unit, String norm_unit) {
        // Only the two unit strings below are accepted; any other raw or target unit throws
        // IllegalArgumentException.
        final String UNIT_MILLI_AMPERE_HOUR = "mAh";
        final String UNIT_AMPERE_HOUR = "Ah";
        if(raw_unit == null) {
            throw(new NullPointerException());
        }
        if(norm_unit == null) {
            throw(new NullPointerException());
        }
        // Only raw_unit is trimmed, so " mAh" is accepted as a source unit while the target unit
        // must match exactly.
        raw_unit = raw_unit.trim();
        if(!raw_unit.equals(UNIT_MILLI_AMPERE_HOUR) && !raw_unit.equals(UNIT_AMPERE_HOUR)) {
            throw(new IllegalArgumentException("Parameter rawunit must be " + UNIT_MILLI_AMPERE_HOUR + " or " + UNIT_AMPERE_HOUR + " (is " + raw_unit + ")"));
        }
        if(!norm_unit.equals(UNIT_MILLI_AMPERE_HOUR) && !norm_unit.equals(UNIT_AMPERE_HOUR)) {
            throw(new IllegalArgumentException("Parameter targetunit must be " + UNIT_MILLI_AMPERE_HOUR + " or " + UNIT_AMPERE_HOUR + " (is " + norm_unit + ")"));
        }
        // Same unit on both sides returns the value unchanged, including zero or negative values.
        if(raw_unit.equals(norm_unit)) {
            return(raw_capacity);
        }
        else if(raw_unit.equals(UNIT_MILLI_AMPERE_HOUR)) {
            // mAh to Ah divides by 1000: 2500 mAh gives 2.5 Ah.
            return(raw_capacity / 1000.0);
        }
        else if(raw_unit.equals(UNIT_AMPERE_HOUR)) {
            // Ah to mAh multiplies by 1000: 2.5 Ah gives 2500 mAh.
            return(raw_capacity * 1000.0);
        }
        else {
            throw(new IllegalArgumentException("Error while normalizing capacity units"));
        }
    }


    /*****************************************************
     *
     * Get the name of battery or MyBattery result set.
     *
     *****************************************************/

    public static String getName(com.lf.commons.db.ResultRow rsi, String default_name) {
        // A null row returns the default directly; otherwise the default is handed to
        // ResultRow.getValue along with the MYNAME column.
        if(rsi != null) {
            return(rsi.getValue("MYNAME", String.class, default_name));
        }
        else {
            return(default_name);
        }
    }


    /*****************************************************
     *
     * Get the cell type of a battery or MyBattery result
     * set.
     *
     *****************************************************/

    public static String getCellType(com.lf.commons.db.ResultRow rsi, String default_celltype) {
        // Reads MYCELLTYPE, which the joined queries fill from BACELLTYPE when the own value is
        // null.
        if(rsi != null) {
            return(rsi.getValue("MYCELLTYPE", String.class, default_celltype));
        }
        else {
            return(default_celltype);
        }
    }


    /*****************************************************
     *
     * Get the battery capacity, optionally with its unit.
     *
     *****************************************************/

    public static String getCapacityText(com.lf.commons.db.ResultRow rsi, String default_capacity, boolean append_unit) {
        if(rsi != null) {
            // The value is read with a null default so the caller's default is applied only after
            // the trimming and unit logic below.
            String capacity = rsi.getValue("MYCAPACITY", String.class, null);
            // A fraction of only zeros is cut off: "2500.000" becomes "2500" and "2.0" becomes
            // "2", while "2.50" stays as it is.
            if(capacity != null && (capacity.endsWith(".000") || capacity.endsWith(".00") || capacity.endsWith(".0"))) {
                capacity = capacity.substring(0, capacity.lastIndexOf('.'));
            }
            if(append_unit) {
                // With append_unit the default is returned unless both capacity and unit are
                // present, e.g. "2500" and "mAh" give "2500 mAh".
                String unit = rsi.getValue("MYCAPAUNIT", String.class, null);
                return(capacity != null && unit != null ? capacity + " " + unit : default_capacity);
            }
            else {
                return(capacity != null ? capacity : default_capacity);
            }
        }
        else {
            return(default_capacity);
        }
    }


    /*****************************************************
     *
     * Get the battery name.
     *
     *****************************************************/

    public static String getBatteryName(com.lf.commons.db.ResultRow rsi, String default_batteryname) {
        if(rsi != null) {
            // Reads BANAME, the catalog name, as opposed to the own name in MYNAME that getName
            // reads.
            return(rsi.getValue("BANAME", String.class, default_batteryname));
        }
        else {
            return(default_batteryname);
        }
    }


    /*****************************************************
     *
     * Get the battery size.
     *
     *****************************************************/

    public static String getSize(com.lf.commons.db.ResultRow rsi, String default_size) {
        if(rsi != null) {
            // The SQL coalesce replaces only null, so an empty or all-blank own size is caught
            // here and the catalog BASIZE is read instead, with the caller's default.
            String size = rsi.getValue("MYSIZE", String.class, null);
            if(size == null || size.trim().isEmpty()) {
                size = rsi.getValue("BASIZE", String.class, default_size);
            }
            return(size);
        }
        else {
            return(default_size);
        }
    }


    /*****************************************************
     *
     * Get the battery IEC name.
     *
     *****************************************************/

    public static String getIec(com.lf.commons.db.ResultRow rsi, String default_iec) {
        if(rsi != null) {
            // The joined query selects MYIEC and BAIEC as separate columns, so this fallback is
            // where an empty own IEC name is replaced by the catalog one.
            String iec = rsi.getValue("MYIEC", String.class, null);
            if(iec == null || iec.trim().isEmpty()) {
                iec = rsi.getValue("BAIEC", String.class, default_iec);
            }
            return(iec);
        }
        else {
            return(default_iec);
        }
    }


    /*****************************************************
     *
     * Get the battery other sizes.
     *
     *****************************************************/

    public static String getSizeOther(com.lf.commons.db.ResultRow rsi, String default_sizeother) {
        if(rsi != null) {
            // Reads MYSIZEOTHER, which the joined query already coalesces from BASIZEOTHER when
            // the own value is null.
            return(rsi.getValue("MYSIZEOTHER", String.class, default_sizeother));
        }
        else {
            return(default_sizeother);
        }
    }


    /*****************************************************
     *
     * Get the battery voltage.
     *
     *****************************************************/

    public static String getVoltage(com.lf.commons.db.ResultRow rsi, String default_voltage, boolean append_unit) {
        if(rsi != null) {
            // Read with a null default so the " V" suffix is added only to a real value; a missing
            // voltage gives the caller's default without a unit.
            String voltage = rsi.getValue("MYVOLTAGE", String.class, null);
            if(append_unit) {
                return(voltage != null ? voltage + " V" : default_voltage);
            }
            else {
                return(voltage != null ? voltage : default_voltage);
            }
        }
        else {
            return(default_voltage);
        }
    }


    /*****************************************************
     *
     * Get the battery category.
     *
     *****************************************************/

    public static String getCategory(com.lf.commons.db.ResultRow rsi, String default_category) {
        if(rsi != null) {
            // No catalog fallback: the category exists only on own batteries.
            return(rsi.getValue("MYCATEGORY", String.class, default_category));
        }
        else {
            return(default_category);
        }
    }


    /*****************************************************
     *
     * Get the battery comment.
     *
     *****************************************************/

    public static String getComment(com.lf.commons.db.ResultRow rsi, String default_comment) {
        if(rsi != null) {
            // Reads MYCOMMENT, which the joined query fills from BACOMMENT when the own comment is
            // null.
            return(rsi.getValue("MYCOMMENT", String.class, default_comment));
        }
        else {
            return(default_comment);
        }
    }


    /*****************************************************
     *
     * Create details view html code.
     *
     *****************************************************/

    public static String buildDetailHtml(com.lf.commons.db.ResultRow rsi) {
        // An empty string stands in for missing values, so every label row is shown even when its
        // value is blank.
        String nullrep = "";
        // Rows are the localized labels paired with the accessor values; the table is laid out by
        // TextTable.format inside a pre block so its columns stay aligned.
        String html = "<html>" +
                        "<h3>" + BatteryQueries.getName(rsi, nullrep) + "</h3>" +
                        "<pre>" +
                        TextTable.format(new String[][]{
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_TYPE"), BatteryQueries.getBatteryName(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_SIZE"), BatteryQueries.getSize(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_IEC"), BatteryQueries.getIec(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_OTHER"), BatteryQueries.getSizeOther(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_CELL"), BatteryQueries.getCellType(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_VOLTAGE"), BatteryQueries.getVoltage(rsi, nullrep, true)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_CAPACITY"), BatteryQueries.getCapacityText(rsi, nullrep, true)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_CATEGORY"), BatteryQueries.getCategory(rsi, nullrep)},
                                {AppContext.getText(BatteryQueries.class, "HTML_BATTERY_COMMENT"), BatteryQueries.getComment(rsi, nullrep)}
                        },
                        3) +
                        "</pre>" +
                        "</html>";
        return(html);
    }


    /*****************************************************
     *
     * Is the chemistry applicable for the given cell type?
     *
     *****************************************************/

    public static boolean matchesChemistry(com.lf.commons.db.ResultRow rsi, String chemistry) {
        // A null row or null chemistry counts as a match; a known chemistry matches only the cell
        // types listed for it, and an unknown chemistry never matches.
        boolean valid = false;
        if(rsi != null && chemistry != null) {
            // The cell type is normalized by removing hyphens, dots and spaces and lowercasing, so
            // "Li-Ion" becomes "liion" and "Ni-MH" becomes "nimh"; the chemistry name itself is
            // compared case-sensitively.
            String cell_type = BatteryQueries.getCellType(rsi, "");
            cell_type = cell_type.replace("-", "");
            cell_type = cell_type.replace(".", "");
            cell_type = cell_type.replace(" ", "");
            cell_type = cell_type.toLowerCase();
            if("LiIon".equals(chemistry)) {
                valid = cell_type.equals("liion");
            }
            else if("LiFePO4".equals(chemistry)) {
                valid = cell_type.equals("life") || cell_type.equals("lifepo4");
            }
            else if("LiHV".equals(chemistry)) {
                // LiHV also accepts cells typed "LTO".
                valid = cell_type.equals("lihv") || cell_type.equals("lto");
            }
            else if("NiMH".equals(chemistry)) {
                // NiMH and NiCd accept each other's cell types and "eneloop", while Eneloop
                // accepts only "eneloop".
                valid = cell_type.equals("nimh") || cell_type.equals("eneloop") || cell_type.equals("nicd");
            }
            else if("NiCd".equals(chemistry)) {
                valid = cell_type.equals("nicd") || cell_type.equals("nimh") || cell_type.equals("eneloop");
            }
            else if("NiZn".equals(chemistry)) {
                valid = cell_type.equals("nizn");
            }
            else if("Eneloop".equals(chemistry)) {
                valid = cell_type.equals("eneloop");
            }
            else if("RAM".equals(chemistry)) {
                valid = cell_type.equals("ram");
            }
        }
        else {
            valid = true;
        }
        return(valid);
    }



    /*****************************************************
     *
     * Create chart ratio data.
     *
     *****************************************************/

    public static ChargeProfile buildChargeProfile(com.lf.commons.db.ResultRow rsi, String chemistry, double current_in_a) {
        // Builds a profile holding the capacity in mAh, the fixed C-rate texts for the chemistry
        // and the C-rate of current_in_a; a null row or null chemistry returns the profile as
        // constructed.
        double ratio = 0.0;
        String text  = null;
        ChargeProfile p = new ChargeProfile();
        if(rsi != null && chemistry != null) {
            try {
                // The bare number is parsed first and then scaled by 1000 only when the unit text
                // is Ah, so "2.5" Ah becomes 2500. A non-numeric capacity leaves capaInmAh as
                // the profile sets it.
                p.capaInmAh = Double.parseDouble(BatteryQueries.getCapacityText(rsi, "0.0", false));
                // With the unit appended the text ends in " Ah" only when the unit is Ah; a
                // missing unit returns the "0.0" default, so no scaling happens.
                text = BatteryQueries.getCapacityText(rsi, "0.0", true);
                if(text.endsWith(" Ah")) {
                    p.capaInmAh *= 1000.0;
                }
            }
            catch(Exception ex) {
                // Ignore a non-numeric capacity
            }
            // Generate rating text strings
            if("LiIon".equals(chemistry)) {
                p.ratioStdCharge    = "0.5C";
                p.ratioFstCharge    = "1C";
                p.ratioStdDischarge = "0.2C";
                p.ratioFstDischarge = "2C";
            }
            else if("LiFePO4".equals(chemistry)) {
                p.ratioStdCharge    = "1C";
                p.ratioFstCharge    = "4C";
                p.ratioStdDischarge = "0.5C";
                p.ratioFstDischarge = "8C";
            }
            else if("LiHV".equals(chemistry)) {
                p.ratioStdCharge    = "1C";
                p.ratioFstCharge    = "5C";
                p.ratioStdDischarge = "0.5C";
                p.ratioFstDischarge = "10C";
            }
            else if("NiMH".equals(chemistry)) {
                p.ratioStdCharge    = "0.5C";
                p.ratioFstCharge    = "1C";
                p.ratioStdDischarge = "0.2C";
                p.ratioFstDischarge = "2C";
            }
            else if("NiCd".equals(chemistry)) {
                p.ratioStdCharge    = "0.1C";
                p.ratioFstCharge    = "1C";
                p.ratioStdDischarge = "0.2C";
                p.ratioFstDischarge = "2C";
            }
            else if("NiZn".equals(chemistry)) {
                p.ratioStdCharge    = "0.5C";
                p.ratioFstCharge    = "1C";
                p.ratioStdDischarge = "0.2C";
                p.ratioFstDischarge = "10C";
            }
            else if("Eneloop".equals(chemistry)) {
                p.ratioStdCharge    = "0.5C";
                p.ratioFstCharge    = "1C";
                p.ratioStdDischarge = "0.5C";
                p.ratioFstDischarge = "3C";
            }
            else if("RAM".equals(chemistry)) {
                p.ratioStdCharge    = "0.5C";
                p.ratioFstCharge    = "0.5C";
                p.ratioStdDischarge = "0.2C";
                p.ratioFstDischarge = "0.05C";
            }
            // Calculate battery load capacity (the current in mA over the capacity in mAh)
            if(p.capaInmAh != null) {
                // Current in A times 1000 gives mA, divided by mAh gives the C-rate: 0.5 A on 2500
                // mAh is 500 / 2500 = 0.2, shown as "0.2C".
                ratio = current_in_a * 1000.0 / p.capaInmAh.doubleValue();
                // Formatting with Locale.US keeps "." as the decimal sign, which the ".0" check
                // below depends on.
                text = NumberUtils.format(Double.valueOf(ratio), Locale.US, "#########0.0", null);
                if(text != null) {
                    // A whole number loses its ".0": 1.0 A on 1000 mAh formats as "1.0" and
                    // becomes "1C".
                    if(text.endsWith(".0")) {
                        text = text.substring(0, text.length()-2);
                    }
                    p.ratioText = text + "C";
                }
            }
        }
        return(p);
    }


    /*****************************************************
     *
     * Create charge/discharge view html code.
     *
     *****************************************************/

    public static String buildChargeHtml(ChargeProfile p, com.lf.commons.db.ResultRow rsi, boolean charge) {
        // p must be non-null; a null row only blanks the heading because getName falls back to the
        // empty string.
        String nullrep = "";
        String html = null;
        // charge picks the two charge ratios, otherwise the two discharge ratios, as two label
        // rows.
        if(charge) {
            html = "<html>" +
                   "<h3>" + BatteryQueries.getName(rsi, nullrep) + "</h3>" +
                   "<pre>" +
                   TextTable.format(new String[][]{
                           {AppContext.getText(BatteryQueries.class, "HTML_RESULT_STDCHARGE"), p.ratioStdCharge},
                           {AppContext.getText(BatteryQueries.class, "HTML_RESULT_FSTCHARGE"), p.ratioFstCharge}
                   },
                   3) +
                   "</pre>" +
                   "</html>";
        }
        else {
            html = "<html>" +
                   "<h3>" + BatteryQueries.getName(rsi, nullrep) + "</h3>" +
                   "<pre>" +
                   TextTable.format(new String[][]{
                           {AppContext.getText(BatteryQueries.class, "HTML_RESULT_STDDISCHARGE"), p.ratioStdDischarge},
                           {AppContext.getText(BatteryQueries.class, "HTML_RESULT_FSTDISCHARGE"), p.ratioFstDischarge}
                   },
                   3) +
                   "</pre>" +
                   "</html>";
        }
        return(html);
    }


    /*****************************************************
     *
     * Determine a battery's capacity in the given unit.
     *
     *****************************************************/

    @SneakyThrows
    public static Double getCapacityAh(ResultSet rs, String unit_text) {
        // Returns the capacity in unit_text, using the own values when both own capacity and unit
        // are present, else the catalog pair, else null.
        Double ret         = null;
        double numeric     = 0.0;
        Object objcapacity = null;
        String capunit     = null;
        // A missing column makes the JDBC getter throw SQLException, which @SneakyThrows passes on
        // unchecked, so rs must carry all four capacity columns.
        objcapacity = rs.getObject("MYCAPACITY");
        // Empty strings count as absent, but blanks do not; an all-space value is still used.
        if(objcapacity != null && String.valueOf(objcapacity).isEmpty()) {
            objcapacity = null;
        }
        capunit = rs.getString("MYCAPAUNIT");
        if(capunit != null && capunit.isEmpty()) {
            capunit = null;
        }
        if(objcapacity != null && capunit != null) {
            numeric = NumberUtils.toDouble(String.valueOf(objcapacity), 0.0);
            // For example own "2000" with "mAh" and unit_text "Ah" gives 2.0; an own unit other
            // than mAh or Ah makes normalizeCapacity throw IllegalArgumentException.
            ret = Double.valueOf(BatteryQueries.normalizeCapacity(numeric, capunit, unit_text));
        }
        else {
            // The catalog pair is used only when the own pair is incomplete, and both halves must
            // come from the same table, never own capacity with catalog unit.
            objcapacity = rs.getObject("BACAPACITY");
            if(objcapacity != null && String.valueOf(objcapacity).isEmpty()) {
                objcapacity = null;
            }
            capunit = rs.getString("BACAPAUNIT");
            if(capunit != null && capunit.isEmpty()) {
                capunit = null;
            }
            if(objcapacity != null && capunit != null) {
                numeric = NumberUtils.toDouble(String.valueOf(objcapacity), 0.0);
                ret = Double.valueOf(BatteryQueries.normalizeCapacity(numeric, capunit, unit_text));
            }
        }
        return(ret);
    }


    /*****************************************************
     *
     * Determine a battery's cell type from a result set.
     *
     *****************************************************/

    public static String getResultCellType(ResultSet rs)
    throws SQLException {
        // An own cell type that is null or empty falls back to BACELLTYPE, and an empty catalog
        // value is turned into null, so callers see either text or null.
        String ret = rs.getString("MYCELLTYPE");
        if(ret == null || ret.isEmpty()) {
            ret = rs.getString("BACELLTYPE");
            if(ret != null && ret.isEmpty()) {
                ret = null;
            }
        }
        return(ret);
    }


    /*****************************************************
     *
     * Return a data function generator for battery chemistry.
     *
     *****************************************************/

    public static Function getChargeCurve(String chemistry) {
        // Returns the ColorScheme function for one of the eight chemistry names, or null for any
        // other or null chemistry; a new chemistry must be added here, in matchesChemistry and in
        // buildChargeProfile.
        Function fun = null;
        if("LiIon".equals(chemistry)) {
            fun = ColorScheme.LI_ION;
        }
        else if("LiFePO4".equals(chemistry)) {
            fun = ColorScheme.LI_FE_PO4;
        }
        else if("LiHV".equals(chemistry)) {
            fun = ColorScheme.LI_HV;
        }
        else if("NiMH".equals(chemistry)) {
            fun = ColorScheme.NI_MH;
        }
        else if("NiCd".equals(chemistry)) {
            fun = ColorScheme.NI_CD;
        }
        else if("NiZn".equals(chemistry)) {
            fun = ColorScheme.NI_ZN;
        }
        else if("Eneloop".equals(chemistry)) {
            fun = ColorScheme.ENELOOP;
        }
        else if("RAM".equals(chemistry)) {
            fun = ColorScheme.RAM;
        }
        return(fun);
    }


    /********************************************************************
     *
     * Find a MyBattery ID by the object's unique name.
     *
     ********************************************************************/

    public static Integer findMyBatteryIdByName(com.lf.commons.db.Connector conn, Connection db, String value) {
        // Returns the ID of the first row whose name equals value, or null when none matches or
        // the query fails, the failure being logged.
        Integer id   = null;
        ResultSet rs  = null;
        if(db == null || value == null) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_MYBATTERY_UNIQUE_MYNAME", conn, true);
            // Escape the name for use inside a quoted SQL literal
            query = query.replaceAll("(%myname%)", Matcher.quoteReplacement(value.replace("'", "''")));
            rs = DbUtils.executeQuery(db, query, ResultSet.CONCUR_READ_ONLY);
            if(rs != null && rs.next()) {
                // Only the first row is read; getInt throws if MYID is not numeric, and the catch
                // then logs it and null is returned.
                id = Integer.valueOf(rs.getInt("MYID"));
            }
        }
        catch(Exception ex) {
            AppContext.logException(ex);
        }
        // Closed after the try, so it runs on both success and logged failure.
        DbUtils.close(rs);
        return(id);
    }


    /********************************************************************
     *
     * Find a Battery ID by the object's unique name.
     *
     ********************************************************************/

    public static Integer findBatteryIdByName(com.lf.commons.db.Connector conn, Connection db, String value) {
        // Same lookup as findMyBatteryIdByName but on the catalog table by BANAME, returning BAID
        // or null.
        Integer id   = null;
        ResultSet rs  = null;
        if(db == null || value == null) {
            throw(new NullPointerException());
        }
        try {
            String query = AppContext.getSql(BatteryQueries.class, "QUERY_BATTERY_UNIQUE_BANAME", conn, true);
            // Escape the name for use inside a quoted SQL literal
            query = query.replaceAll("(%baname%)", Matcher.quoteReplacement(value.replace("'", "''")));
            rs = DbUtils.executeQuery(db, query, ResultSet.CONCUR_READ_ONLY);
            if(rs != null && rs.next()) {
                // The first matching row decides when several catalog rows share the name.
                id = Integer.valueOf(rs.getInt("BAID"));
            }
        }
        catch(Exception ex) {
            AppContext.logException(ex);
        }
        DbUtils.close(rs);
        return(id);
    }


    /*****************************************************
     *
     * Create a one-line summary of a battery.
     *
     *****************************************************/

    public static String buildSummary(com.lf.commons.db.ResultRow rsi, int id) {
        // Joins the ID and the non-null values of name, size, cell type, voltage and capacity,
        // each followed by a space, so the result ends in a space unless it is empty.
        String sp = " ";
        String part = null;
        String result = "";
        // -1 means no ID, e.g. id 42 gives the prefix "MYID=42 ".
        if(id != -1) {
            result += "MYID=" + id + sp;
        }
        if(rsi != null) {
            // The getters are called with a null default so that missing values are skipped
            // instead of leaving double spaces.
            part = BatteryQueries.getName(rsi, null);
            if(part != null) {
                result += part + sp;
            }
            part = BatteryQueries.getSize(rsi, null);
            if(part != null) {
                result += part + sp;
            }
            part = BatteryQueries.getCellType(rsi, null);
            if(part != null) {
                result += part + sp;
            }
            // Voltage and capacity carry their units, e.g. "1.2 V" and "2000 mAh", giving "MYID=42
            // Cam1 AA NiMH 1.2 V 2000 mAh ".
            part = BatteryQueries.getVoltage(rsi, null, true);
            if(part != null) {
                result += part + sp;
            }
            part = BatteryQueries.getCapacityText(rsi, null, true);
            if(part != null) {
                result += part + sp;
            }
        }
        // A null row with id -1 yields the empty string.
        return(result);
    }
}
