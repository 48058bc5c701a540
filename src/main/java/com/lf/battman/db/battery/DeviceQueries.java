package com.lf.battman.db.battery;

import com.lf.battman.catalog.BatteryOptions;
import com.lf.battman.catalog.CustomSources;
import com.lf.battman.catalog.DeviceRegistry;
import com.lf.battman.catalog.SerialSources;
import com.lf.battman.catalog.UsbSources;
import com.lf.battman.core.AppContext;
import com.lf.battman.core.ServiceFactory;
import com.lf.battman.data.DeviceLoader;
import com.lf.battman.editor.DeviceEditing;
import com.lf.battman.gui.MainWindow;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DbUtils;
import com.lf.commons.db.Queries;
import com.lf.commons.db.Query;
import com.lf.commons.i18n.I18nText;
import com.lf.commons.i18n.I18nTexts;
import com.lf.commons.gui.combo.ComboItem;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.gui.status.MessageType;
import com.lf.commons.util.CommonUtils;
import com.lf.commons.util.DelimitedList;

import java.awt.Component;
import java.beans.Beans;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.JComboBox;

/**
 * This class offers some familiar database query tasks on device data and fills combo boxes with device related values.
 *
 */
@Queries(value = { @Query(name = "QUERY_DEVICE_DVID", concurrency = "CONCUR_UPDATABLE",
                          sql = "select %DEVICE%.* from %DEVICE% where DVROWSTATE in %rowstates% and DVID in (%dvids%)",
                          sampleValues = "BATTMANDATA.DEVICE,\"('A', 'I', 'D')\",\"42,43\"",
                          placeholders = "%DEVICE%,%rowstates%,%dvids%", validate = true),

                   @Query(name = "QUERY_DEVICE_TYPE",
                          sql = "select %DEVICE%.* from %DEVICE% where DVROWSTATE in %rowstates% and DVTYPE in (%types%)",
                          placeholders = "%DEVICE%,%rowstates%,%types%",
                          sampleValues = "BATTMANDATA.DEVICE,\"('A')\",\"'Charge Manager 2010 (RS-232)','SkyRC MC3000 (USB)'\"",
                          validate = true),

                   @Query(name = "QUERY_DEVICE_ALL_FULL", sql = "select %DEVICE%.* from %DEVICE% where DVROWSTATE in %rowstates%",
                          placeholders = "%DEVICE%,%rowstates%", sampleValues = "BATTMANDATA.DEVICE,\"('A')\"", validate = true),

                   @Query(name = "QUERY_DEVICE_ALL", sql = "select %DEVICE%.DVID as OBJECT, %DEVICE%.DVNAME as TEXT, %DEVICE%.DVROWSTATE as "
                                                           + "ROWSTATE from %DEVICE% where DVROWSTATE in %rowstates% order by DVNAME",
                          sampleValues = "BATTMANDATA.DEVICE,\"('A','I')\"", placeholders = "%DEVICE%,%rowstates%", validate = true),

                   @Query(name = "SELECT_FOR_UPDATE_DEVICE_DVLOID", concurrency = "CONCUR_UPDATABLE",
                          sql = "select %DEVICE%.* from %DEVICE% where DVLOID in (%loids%)", sampleValues = "BATTMANDATA.DEVICE,42",
                          placeholders = "%DEVICE%,%loids%", validate = true),

                   @Query(name = "SELECT_FOR_UPDATE_DEVICE_DVOGID", concurrency = "CONCUR_UPDATABLE",
                          sql = "select %DEVICE%.* from %DEVICE% where DVOGID in (%ogids%)", sampleValues = "BATTMANDATA.DEVICE,1",
                          placeholders = "%DEVICE%,%ogids%", validate = true),

                   @Query(name = "QUERY_DEVICE_UNIQUE_DVNAME", sql = "select DVNAME,DVID from %DEVICE% where DVNAME='%dvname%'",
                          placeholders = "%DEVICE%,%dvname%", sampleValues = "BATTMANDATA.DEVICE,MY_DEV", validate = true) }

)
public class DeviceQueries
{

    // This is one shared item whose text is looked up once, when the class is initialised. Its key
    // is a single space, which sets it apart from the empty-key blank items that the fill methods
    // add.
    public static final ComboItem noneItem = new ComboItem(" ", AppContext.getText(DeviceQueries.class, "ITEM_NONE"));


    // Constructors -----------------------------------------------------------------

    /** Construction forbidden in runtime since only static methods should be called */
    @I18nTexts(value = { @I18nText(key = "DEVICE_EDITOR_NO_CONNECTOR", text = "Please connect to a database first"),
                         @I18nText(key = "DEVICE_EDITOR_CANCEL", text = "Device data remains unchanged"),
                         @I18nText(key = "DEVICE_EDITOR_SAVED", text = "Successfully updated device data"),
                         @I18nText(key = "DEVICE_EDITOR_ERROR", text = "Error: Device data could not be opened!"),
                         @I18nText(key = "CUSTOM_TITLE", text = "Battery Chooser Dialog"),
                         @I18nText(key = "CUSTOM_SUBTITLE", text = "Please select a battery from the list"),
                         @I18nText(key = "CUSTOM_HINT", text = "Note: You must be connected to a database."),
                         @I18nText(key = "ITEM_NONE", text = "<None>") })
    public DeviceQueries()
        throws InstantiationException
    {
        // Outside a GUI builder's design time every instantiation fails, so the class can only be
        // used through its static methods.
        if (!Beans.isDesignTime()) // It is allowed solely for Design Time
        {
            throw new InstantiationException("Do not use this constructor!");
        }
    }

//--------------------------------------------------------------------------------------------------------------------


// Static methods ---------------------------------------------------------------

    /**
     * Query by given device IDs on destination database specified by {@link DatabaseConnection} object.
     *
     * @param dbData
     *            the specifying database
     * @param connection
     *            the database connection - if null then an exception is thrown
     * @param dvids
     *            the device IDs for selection - if null or empty then an exception is thrown
     * @param rowStates
     *            the row states for select
     * @param resultSetConcurrency
     *            the concurrency of the result set
     * @return the result set which must be closed after data retrieval with method
     *         {@link DbUtils#closeResultSet(ResultSet)}, or null on error
     */
    public static ResultSet queryByDvids(DatabaseConnection dbData, Connection connection, String[] dvids, int rowStates, int resultSetConcurrency)
    {
        // An empty ID array is rejected together with the null cases, so it raises
        // NullPointerException rather than producing an empty in-list.
        if ((connection == null) || (dvids == null) || (dvids.length == 0))
        {
            throw new NullPointerException();
        }

        ResultSet result = null;

        try
        {
            // replaceAll takes a regular expression. The brackets only group it and % is literal,
            // so every occurrence of the placeholder is replaced.
            String sql = AppContext.getSql(DeviceQueries.class, "QUERY_DEVICE_DVID", dbData, true).replaceAll("(%rowstates%)",
                                                                                                                DbUtils.rowStates(rowStates));
            // The IDs are joined with the comma delimiter into the in-list, as in the sample value
            // 42,43.
            sql = sql.replaceAll("(%dvids%)", new DelimitedList(",", dvids).toString());

            result = DbUtils.executeQuery(connection, sql, resultSetConcurrency);
        }
        catch (Exception e)
        {
            // Any failure is logged as a warning and swallowed, so the method returns null and
            // callers must check for it.
            AppContext.logEvent("BATTMAN-0037", Level.WARNING, new String[] { "(%caller%)", "%message%" }, new String[] { CommonUtils.getCaller(
                                                                                                                                false), String.valueOf(e.getMessage()) });
        }

        return result;
    }

    /**
     * Query by given type values on destination database specified by {@link DatabaseConnection} object.
     *
     * @param dbData
     *            the specifying database
     * @param connection
     *            the database connection - if null then an exception is thrown
     * @param rowStates
     *            the row states for select
     * @param resultSetConcurrency
     *            the concurrency of the result set
     * @param types
     *            the device type(s) for selection (e.g. 'Charge Manager 2010 (RS-232)' or 'SkyRC MC3000 (USB)')
     * @return the result set which must be closed after data retrieval with method
     *         {@link DbUtils#closeResultSet(ResultSet)}, or null on error
     */
    public static ResultSet queryByTypes(DatabaseConnection dbData, Connection connection, int rowStates, int resultSetConcurrency, Vector types)
    {
        // Only the connection is checked here. Types is handed to the joiner as given.
        if (connection == null)
        {
            throw new NullPointerException();
        }

        ResultSet result = null;

        try
        {
            String sql = AppContext.getSql(DeviceQueries.class, "QUERY_DEVICE_TYPE", dbData, true).replaceAll("(%rowstates%)",
                                                                                                                DbUtils.rowStates(rowStates));

            // The joiner starts empty so that it holds only the quoted types added next.
            DelimitedList joiner = new DelimitedList(",", new String[] {});
            // The two quote arguments enclose each type as an SQL string literal, as in the sample
            // 'Charge Manager 2010 (RS-232)','SkyRC MC3000 (USB)'.
            joiner.addElements(types, true, "'", "'");
            sql = sql.replaceAll("(%types%)", joiner.toString());

            result = DbUtils.executeQuery(connection, sql, resultSetConcurrency);
        }
        catch (Exception e)
        {
            AppContext.logEvent("BATTMAN-0038", Level.WARNING, new String[] { "(%caller%)", "%message%" }, new String[] { CommonUtils.getCaller(
                                                                                                                                false), String.valueOf(e.getMessage()) });
        }

        return result;
    }

    /**
     * Query for all full devices on destination database specified by {@link DatabaseConnection} object.
     *
     * @param dbData
     *            the specifying database
     * @param connection
     *            the database connection - if null then an exception is thrown
     * @param rowStates
     *            the row states for select
     * @param resultSetConcurrency
     *            the concurrency of the result set
     * @return the result set which must be closed after data retrieval with method
     *         {@link DbUtils#closeResultSet(ResultSet)}, or null on error
     */
    public static ResultSet queryAllFull(DatabaseConnection dbData, Connection connection, int rowStates, int resultSetConcurrency)
    {
        if (connection == null)
        {
            throw new NullPointerException();
        }

        ResultSet result = null;

        try
        {
            String sql = AppContext.getSql(DeviceQueries.class, "QUERY_DEVICE_ALL_FULL", dbData, true).replaceAll("(%rowstates%)",
                                                                                                                    DbUtils.rowStates(rowStates));
            result = DbUtils.executeQuery(connection, sql, resultSetConcurrency);
        }
        catch (Exception e)
        {
            AppContext.logEvent("BATTMAN-0039", Level.WARNING, new String[] { "(%caller%)", "%message%" }, new String[] { CommonUtils.getCaller(
                                                                                                                                false), String.valueOf(e.getMessage()) });
        }

        return result;
    }

    /**
     * This method adds or edits devices that are described in an input data vector in a database table.<br/>
     * This is done by {@link DeviceEditing#editDevices(Component, DatabaseConnection, Vector)}.
     *
     * @param dbData
     *            the database connector
     * @param parent
     *            the parent frame for dialog
     * @param inData
     *            the input data vector
     */
    public static void editDevices(DatabaseConnection dbData, Component parent, Vector inData)
    {
        // The delegate takes the parent first and the connector second, the reverse of this
        // method's order.
        DeviceEditing.editDevices(parent, dbData, inData);
    }

//--------------------------------------------------------------------------------------------------------------------

    /**
     * This method adds or edits devices that are described in an input data vector in a database table.<br/>
     * This is done by {@link DeviceEditing#editDevicesMapped(Component, DatabaseConnection, Vector, Hashtable)}.
     *
     * @param dbData
     *            the database connector
     * @param parent
     *            the parent frame for dialog
     * @param inData
     *            the input data vector
     * @param mapdev
     *            the device mapping
     * @return the String array returned by the editing
     */
    public static String[] editDevicesMapped(DatabaseConnection dbData, Component parent, Vector inData, Hashtable mapdev)
    {
        // The delegate's array is returned as is, with no copy and no null check.
        return DeviceEditing.editDevicesMapped(parent, dbData, inData, mapdev);
    }

//--------------------------------------------------------------------------------------------------------------------

    /**
     * Opens the device editor dialog for the given devices and shows the outcome in the main window.
     *
     * @param dbDataCon
     *            the database connector - if null then a message is shown and null is returned
     * @param dvids
     *            the device IDs to edit
     * @param openMode
     *            the mode in which the editor is opened
     * @param title
     *            optional dialog title
     * @return the data delivered by the editor, or null without a database connector
     */
    public static Vector openDeviceEditor(DatabaseConnection dbDataCon, String[] dvids, int openMode, String title)
    {
        ServiceFactory sf = ServiceFactory.getInstance();

        // The main window is fetched before the connector check because even the missing-connector
        // message goes to its status bar.
        MainWindow mw = AppContext.getInstance().getMainWindow();

        if (dbDataCon == null)
        {
            String msg = AppContext.getText(DeviceQueries.class, "DEVICE_EDITOR_NO_CONNECTOR");
            // Display durations differ by outcome: 15000 here, 5000 for saved or cancelled, and
            // 30000 for an editor error.
            mw.getStatusBar().showMessage(msg, MessageType.ERROR, 15000);
            return null;
        }

        // The cast fails with ClassCastException if the service registered under this key is not
        // an EditorDialog.
        EditorDialog editor = (EditorDialog) sf.getService(ServiceFactory.DEVICE_EDITOR);
        editor.setMode(openMode);

        // Devices are loaded before the dialog is shown, so the editor opens with the current
        // database state.
        editor.setModel(DeviceLoader.loadDevices(dvids, dbDataCon));

        // Without a title, no setTitle call is made and the editor keeps the title it already has.
        if ((title != null) && (!title.isEmpty()))
        {
            editor.setTitle(title);
        }

        // Open the dialog and get its result: 1 = saved, 2 = cancelled, else error
        int nReturn = editor.showDialog();

        String msg = "";
        if (nReturn == 1)
        {
            msg = AppContext.getText(DeviceQueries.class, "DEVICE_EDITOR_SAVED");
            mw.getStatusBar().showMessage(msg, MessageType.INFO, 5000);
        }
        else
        {
            if (nReturn == 2)
            {
                msg = AppContext.getText(DeviceQueries.class, "DEVICE_EDITOR_CANCEL");
                mw.getStatusBar().showMessage(msg, MessageType.INFO, 5000);
            }
            else
            {
                msg = AppContext.getText(DeviceQueries.class, "DEVICE_EDITOR_ERROR");
                mw.getStatusBar().showMessage(msg, MessageType.ERROR, 30000);
            }
        }

        // The editor's result is returned for every outcome, including cancel and error.
        return editor.getResult();
    }

//--------------------------------------------------------------------------------------------------------------------

    public static void fillSourceComboBox(JComboBox combo, String currentVal, boolean error, boolean isSerial, boolean isUSB,
                                          boolean isCustom)
    {
        // Fills the combo with one empty item followed by the sorted names of the chosen source
        // kinds. The error flag is passed on to every name lookup. At least one kind must be
        // chosen.
        if (!isSerial && !isUSB && !isCustom)
        {
            throw new IllegalArgumentException("Either serial/usb/custom parameter must be active");
        }

        ComboItem preObj = null;

        // First add the empty record
        combo.addItem(new ComboItem("", ""));

        // All three name lists are fetched even when their kind is not chosen.
        String[] sourceListSer = SerialSources.getNames(error);
        String[] sourceListUsb = UsbSources.getNames(error);
        String[] sourceListCust = CustomSources.getNames(error);
        Vector<String> lsItems = new Vector<>(0);

        if (isSerial)
        {
            for (String item : sourceListSer)
            {
                lsItems.addElement(item);
            }
        }

        if (isUSB)
        {
            for (String item : sourceListUsb)
            {
                lsItems.addElement(item);
            }
        }

        if (isCustom)
        {
            for (String item : sourceListCust)
            {
                lsItems.addElement(item);
            }
        }

        // Natural String order is used, so upper case sorts before lower case. A name found in
        // more than one list is kept once per list.
        Collections.sort(lsItems);

        // Then add the sorted source names
        for (String currCod : lsItems)
        {
            // Set the pre-object with its key
            ComboItem data = new ComboItem(currCod, currCod);

            // Then add it to the combo model
            combo.addItem(data);

            // If currentVal matches several items, the last one wins. If it matches none, no
            // selection call is made.
            if ((currentVal != null) && (currentVal.equals(currCod)))
            {
                preObj = data;
            }
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Fills the combo box with the names delivered by the device registry.
     *
     * @param combo
     *            the target combo box
     * @param currentVal
     *            the value to pre-select
     */
    public static void fillListComboBox(JComboBox combo, String currentVal)
    {
        ComboItem preObj = null;

        // First add the empty record
        combo.addItem(new ComboItem("", ""));

        List<String> devnames = null;
        try
        {
            // Any failure of the registry, even an Error, is ignored and leaves only the empty
            // item.
            devnames = DeviceRegistry.getInstance().getDeviceNames();
        }
        catch (Throwable e)
        {}

        // Registry order is kept, so unlike the source names these are not sorted.
        if ((devnames != null) && (!devnames.isEmpty()))
        {
            for (String currCod : devnames)
            {
                // Set the pre-object with its key
                ComboItem data = new ComboItem(currCod, currCod);

                // Then add it to the combo model
                combo.addItem(data);

                if ((currentVal != null) && (currentVal.equals(currCod)))
                {
                    preObj = data;
                }
            }
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Fills the DV_NAME combo box with devices taken from the database table DEVICE according to the selected types.
     *
     * @param dbData
     *            the database connection
     * @param combo
     *            the target combo box
     * @param currentVal
     *            the device name to pre-select
     */
    public static void fillDeviceNames(DatabaseConnection dbData, JComboBox combo, String currentVal, boolean error, boolean isSerial,
                                       boolean isUSB, boolean isCustom)
    {
        // At least one source kind must be chosen, since the types collected from these kinds form
        // the query's in-list.
        if (!isSerial && !isUSB && !isCustom)
        {
            throw new IllegalArgumentException("Either serial/usb/custom parameter must be active");
        }

        ComboItem preObj = null;

        String[] sourceListSer = SerialSources.getNames(error);
        String[] sourceListUsb = UsbSources.getNames(error);
        String[] sourceListCust = CustomSources.getNames(error);

        // Collect the device types to query
        Vector<String> lsTypes = new Vector<>(0);

        if (isSerial)
        {
            for (String item : sourceListSer)
            {
                lsTypes.addElement(item);
            }
        }

        if (isUSB)
        {
            for (String item : sourceListUsb)
            {
                lsTypes.addElement(item);
            }
        }

        if (isCustom)
        {
            for (String item : sourceListCust)
            {
                lsTypes.addElement(item);
            }
        }

        // Sorting the types only orders the in-list. The resulting rows are sorted again below by
        // their shown name.
        Collections.sort(lsTypes);

        // Then add the empty device name
        combo.addItem(new ComboItem(new DataRecord(), ""));

        ResultSet result = null;
        Vector<ComboItem> rowsToFill = new Vector<>(0);
        Connection connection = null;

        try
        {
            // The connection manager is prepared before a connection is acquired.
            // fillDeviceNamesFromDb skips this step.
            dbData.getManager().applyConnectionParams(dbData);
            connection = dbData.acquireConnection(dbData.getDefaultPool());
            result = DeviceQueries.queryByTypes(dbData, connection, 1, ResultSet.CONCUR_READ_ONLY,
                                                lsTypes);

            if (result != null)
            {
                while (result.next())
                {
                    // Set the pre-object with its key
                    String sKey = result.getString("DVNAME");

                    // The whole row is kept as a record, so each combo item carries every device
                    // column and not just the name.
                    DataRecord rowRecord = DbUtils.toRecord(result, dbData);
                    ComboItem battRow = new ComboItem(rowRecord, sKey);

                    // Rows are collected first and added only after sorting, so the combo receives
                    // them in name order.
                    rowsToFill.addElement(battRow);

                    if ((currentVal != null) && (currentVal.equals(sKey)))
                    {
                        preObj = battRow;
                    }
                }

                // Now we can sort it
                Collections.sort(rowsToFill, Comparator.comparing(ComboItem::getText));

                // Then add it to the combo model
                for (ComboItem item : rowsToFill)
                {
                    combo.addItem(item);
                }
            }
        }
        catch (Exception e)
        {
            AppContext.logException(e);
        }
        finally
        {
            // This also runs when acquiring or querying failed, so result and connection may still
            // be null here.
            DbUtils.close(result);

            try
            {
                // Release errors are ignored so that the pre-selection below still takes place.
                dbData.releaseConnection(connection, dbData.getDefaultPool());
            }
            catch (Exception e)
            {}

            // Only the helper list is cleared. The items already added to the combo stay in it.
            rowsToFill.removeAllElements();
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Fills the DV_NAME combo box with all devices taken from the database table DEVICE.
     *
     * @param dbData
     *            the database connection
     * @param combo
     *            the target combo box
     * @param currentVal
     *            the device name to pre-select
     */
    public static void fillDeviceNamesFromDb(DatabaseConnection dbData, JComboBox combo, String currentVal)
    {
        ComboItem preObj = null;

        // Add the empty device name first
        combo.addItem(new ComboItem(new DataRecord(), ""));

        ResultSet result = null;
        Connection connection = null;

        try
        {
            connection = dbData.acquireConnection(dbData.getDefaultPool());
            // The query has no order clause, so rows reach the combo in whatever order the
            // database returns them.
            result = DeviceQueries.queryAllFull(dbData, connection, 1,
                                                ResultSet.CONCUR_READ_ONLY);

            if (result != null)
            {
                while (result.next())
                {
                    String sKey = result.getString("DVNAME");
                    DataRecord rowRecord = DbUtils.toRecord(result, dbData);

                    // Set the pre-object with its key
                    ComboItem battRow = new ComboItem(rowRecord, sKey);

                    // Then add it to the combo model
                    combo.addItem(battRow);

                    if ((currentVal != null) && (currentVal.equals(sKey)))
                    {
                        preObj = battRow;
                    }
                }
            }
        }
        catch (Exception e)
        {
            AppContext.logException(e);
        }
        finally
        {
            DbUtils.close(result);

            try
            {
                dbData.releaseConnection(connection, dbData.getDefaultPool());
            }
            catch (Exception e2)
            {}
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Adds available standard ratio texts to any given combo box.
     *
     * @param combo
     *            the given combo box
     * @param sPreSelectedValue
     *            optional pre selected value from data record to find in current list
     */
    public static void fillStandardRatios(JComboBox combo, String sPreSelectedValue)
    {
        ComboItem preObj = null;

        // The empty item is always first. Selection only changes when the value is found among the
        // options.
        ComboItem data = new ComboItem("", "");
        // First add the empty record
        combo.addItem(data);

        // Then add the options
        for (String currCod : BatteryOptions.getStandardRatios())
        {
            // Set the pre-object with its key
            data = new ComboItem(currCod, currCod);

            // Then add it to the combo model
            combo.addItem(data);

            // Matching is exact and case-sensitive.
            if ((sPreSelectedValue != null) && (sPreSelectedValue.equals(currCod)))
            {
                preObj = data;
            }
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Adds available first ratio texts to any given combo box.
     *
     * @param combo
     *            the given combo box
     * @param sPreSelectedValue
     *            optional pre selected value from data record to find in current list
     */
    public static void fillFirstRatios(JComboBox combo, String sPreSelectedValue)
    {
        ComboItem preObj = null;

        // The empty item is always first. Selection only changes when the value is found among the
        // options.
        ComboItem data = new ComboItem("", "");
        // First add the empty record
        combo.addItem(data);

        // Then add the options
        for (String currCod : BatteryOptions.getFirstRatios())
        {
            // Set the pre-object with its key
            data = new ComboItem(currCod, currCod);

            // Then add it to the combo model
            combo.addItem(data);

            if ((sPreSelectedValue != null) && (sPreSelectedValue.equals(currCod)))
            {
                preObj = data;
            }
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Adds available charge mode texts to any given combo box.
     *
     * @param combo
     *            the given combo box
     * @param sPreSelectedValue
     *            optional pre selected value from data record to find in current list
     */
    public static void fillChargeModes(JComboBox combo, String sPreSelectedValue)
    {
        ComboItem preObj = null;

        // The empty item is always first. Selection only changes when the value is found among the
        // options.
        ComboItem data = new ComboItem("", "");
        // First add the empty record
        combo.addItem(data);

        // Then add the options
        for (String currCod : BatteryOptions.getChargeModes())
        {
            // Set the pre-object with its key
            data = new ComboItem(currCod, currCod);

            // Then add it to the combo model
            combo.addItem(data);

            if ((sPreSelectedValue != null) && (sPreSelectedValue.equals(currCod)))
            {
                preObj = data;
            }
        }

        // If a pre-selection is given, then set the selected combo item to match the given key
        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Fills the combo box with the given keys and their texts.
     *
     * @param combo
     *            the target combo box
     * @param combokey
     *            the keys of the items
     * @param combotext
     *            the shown texts for the items - if missing the key is shown
     * @param sPreSelectedValue
     *            the item that should be pre-selected
     * @param ifCallNullEntry
     *            if true then an empty entry is added first
     */
    public static void fillItems(JComboBox combo, Object[] combokey, String[] combotext, String sPreSelectedValue,
                                 boolean ifCallNullEntry)
    {
        if (ifCallNullEntry)
        {
            combo.addItem(new ComboItem("", ""));
        }

        ComboItem preObj = null;

        // combokey must not be null, since its length is read here. A text is taken by index and
        // falls back to String.valueOf of the key. For example, keys {A, B, C} with texts {"x",
        // "y"} show x, y, C.
        for (int n = 0; n < combokey.length; n++)
        {
            // Set the pre-object with its key
            ComboItem data = new ComboItem(combokey[n], ((combotext != null) && (n < combotext.length)
                                                             ? combotext[n]
                                                             : String.valueOf(
                                                                        combokey[n])));

            // Then add it to the combo model
            combo.addItem(data);

            // String.equals is false for non-String keys, so an Integer key 5 is never matched by
            // "5".
            if ((sPreSelectedValue != null) && (sPreSelectedValue.equals(combokey[n])))
            {
                preObj = data;
            }
        }

        if (preObj != null)
        {
            combo.setSelectedItem(preObj);
        }
    }

    /**
     * Fills the combo box with the first option list.
     */
    public static void fillFirstOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        // Passing null texts makes every item show its key as text.
        fillItems(combo, BatteryOptions.getFirstOptions(), null, sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the second option list.
     */
    public static void fillSecondOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        fillItems(combo, BatteryOptions.getSecondOptions(), null, sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the third option list.
     */
    public static void fillThirdOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        fillItems(combo, BatteryOptions.getThirdOptions(), null, sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the fourth option list and its texts.
     */
    public static void fillFourthOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        // Texts are paired with keys by index. A missing text falls back to the key.
        fillItems(combo, BatteryOptions.getFourthOptions(), BatteryOptions.getFourthOptionTexts(), sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the fifth option list and its texts.
     */
    public static void fillFifthOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        fillItems(combo, BatteryOptions.getFifthOptions(), BatteryOptions.getFifthOptionTexts(), sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the sixth option list and its texts.
     */
    public static void fillSixthOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        fillItems(combo, BatteryOptions.getSixthOptions(), BatteryOptions.getSixthOptionTexts(), sPreSelectedValue, ifCallNullEntry);
    }

    /**
     * Fills the combo box with the seventh option list and its texts.
     */
    public static void fillSeventhOptions(JComboBox combo, String sPreSelectedValue, boolean ifCallNullEntry)
    {
        fillItems(combo, BatteryOptions.getSeventhOptions(), BatteryOptions.getSeventhOptionTexts(), sPreSelectedValue, ifCallNullEntry);
    }

//--------------------------------------------------------------------------------------------------------------------

    /**
     * Find the database ID of a device by its name.
     *
     * @param dataConnector
     *            the related database connection
     * @param con
     *            the current JDBC connection - if null then an exception is thrown
     * @param name
     *            the name of device
     * @return the found device ID or null on error
     */
    public static Integer findDeviceIdByName(DatabaseConnection dataConnector, Connection con, String name)
    {
        if ((con == null) || (name == null))
        {
            throw new NullPointerException();
        }

        ResultSet result = null;

        // quoteReplacement keeps '$' and '\' in the name from being read as group references by
        // replaceAll. For example, Dev's 1 becomes Dev''s 1 inside the literal.
        try
        {
            // The name is put into a quoted SQL literal, so its quotes are doubled
            String sql = AppContext.getSql(DeviceQueries.class, "QUERY_DEVICE_UNIQUE_DVNAME", dataConnector, true).replaceAll(
                                                                                                                                "(%dvname%)", Matcher.quoteReplacement(name.replace("'", "''")));
            result = DbUtils.executeQuery(con, sql, ResultSet.CONCUR_READ_ONLY);

            // Only the first row is used. If several devices share the name, the ID returned
            // depends on the database's row order.
            if ((result != null) && (result.next()))
            {
                // getInt gives 0 for SQL NULL, so a null DVID would be reported as 0.
                return Integer.valueOf(result.getInt("DVID"));
            }
        }
        catch (Exception e)
        {
            // Errors are logged and null is returned, the same as when no device has the name. The
            // result set is closed either way.
            AppContext.logException(e);
        }
        finally
        {
            DbUtils.close(result);
        }

        return null;
    }

}
