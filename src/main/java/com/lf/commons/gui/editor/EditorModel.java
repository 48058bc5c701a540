/*
 * Loads the rows of a query into memory for a Swing table, lets the user edit or add rows, and
 * writes the edits back through the same updatable result set. load takes a connection from the
 * connector's default pool, and read builds the column metadata, the shown-column map and one Row
 * plus one DataRecord per result row. The table sees only view, which is rebuilt from rows
 * whenever the mode or the filter changes. save needs the result set from load to be still open,
 * and it rereads the rows and then releases the connection.
 */
package com.lf.commons.gui.editor;

import com.lf.commons.core.Logger;
import com.lf.commons.db.Connector;
import com.lf.commons.db.DataRecord;
import com.lf.commons.db.DbUtils;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of an updatable result set as a table. The table shows the rows whose row state
 * (the column whose name ends with ROWSTATE: A = 1, I = 2, D = 4) is in the mode mask and that
 * contain the filter text in a shown cell; rows added with addRow are always shown. save()
 * writes changed and new rows through the result set, reads the rows again and releases the
 * connection.
 */
public class EditorModel extends AbstractTableModel {

  /**
   * One result row: position is its 1-based row in the result set, or 0 for a row made by addRow;
   * changed holds the 0-based result-set columns edited since the last read.
   */
  private static class Row {
    final int position;
    final Object[] values;
    final BitSet changed = new BitSet();

    Row(int position, Object[] values) {
      this.position = position;
      this.values = values;
    }
  }

  private final Connector connector;
  private final String sql;
  private final String[] columns;
  private final String[] hiddenColumns;
  private Connection connection;
  private Statement statement;
  private ResultSet rs;
  private String[] names = new String[0];
  private Class[] classes = new Class[0];
  private boolean[] generated = new boolean[0];
  /**
   * Maps each table column to its index in names, classes and each row's values.
   */
  private int[] shown = new int[0];
  private int stateColumn = -1;
  private final List<Row> rows = new ArrayList<>();
  /**
   * The rows the table shows, in the order of rows; table row indexes point into this list.
   */
  private List<Row> view = new ArrayList<>();
  private final Vector<DataRecord> records = new Vector<>();
  private int mode = 7;
  private String filter = "";

  /** columns: the shown columns in their order (null = all); hiddenColumns are left out. */
  public EditorModel(Connector connector, String sql, String[] columns, String[] hiddenColumns) {
    this.connector = connector;
    this.sql = sql;
    this.columns = columns;
    this.hiddenColumns = hiddenColumns != null ? hiddenColumns : new String[0];
  }

  /** Opens a connection and reads the rows; false (logged) if that fails. */
  public boolean load() {
    // Closes any earlier statement and connection first, so a reload holds only one connection.
    close();
    try {
      connection = connector.acquireConnection(connector.getDefaultPool());
      read();
      return true;
    } catch (Exception e) {
      Logger.logException(e);
      close();
      return false;
    }
  }

  public boolean isLoaded() {
    // False again after save or close, even though the rows stay in memory.
    return rs != null;
  }

  private void read() throws Exception {
    if (statement != null) {
      statement.close();
    }
    // Scrolling and updatable concurrency are needed for the absolute, updateRow and insertRow
    // calls in save.
    statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_UPDATABLE);
    rs = statement.executeQuery(sql);
    ResultSetMetaData md = rs.getMetaData();
    int n = md.getColumnCount();
    names = new String[n];
    classes = new Class[n];
    generated = new boolean[n];
    stateColumn = -1;
    for (int i = 0; i < n; i++) {
      names[i] = md.getColumnLabel(i + 1);
      classes[i] = classOf(md.getColumnClassName(i + 1));
      generated[i] = md.isAutoIncrement(i + 1);
      // If several columns end with ROWSTATE, the last one becomes the state column.
      if (names[i].toUpperCase(Locale.ROOT).endsWith("ROWSTATE")) {
        stateColumn = i;
      }
    }
    List<Integer> list = new ArrayList<>();
    for (String c : columns != null ? columns : names) {
      int i = indexOf(c);
      // Example: columns name, rowstate with hidden ROWSTATE shows only name; a name in columns
      // that the query lacks is skipped.
      if (i >= 0 && Arrays.stream(hiddenColumns).noneMatch(c::equalsIgnoreCase)) {
        list.add(i);
      }
    }
    shown = list.stream().mapToInt(Integer::intValue).toArray();
    rows.clear();
    records.clear();
    // r starts at 1 to match the row numbers that rs.absolute takes.
    for (int r = 1; rs.next(); r++) {
      Object[] v = new Object[n];
      DataRecord record = DbUtils.toRecord(rs, connector);
      for (int i = 0; i < n; i++) {
        v[i] = record.getValue(names[i], Object.class, null);
      }
      rows.add(new Row(r, v));
      records.add(record);
    }
    view = filtered();
    fireTableStructureChanged();
  }

  /** The column's class; LocalDateTime (a DATETIME on MySQL Connector/J) is read as Timestamp. */
  private static Class classOf(String name) {
    try {
      Class c = Class.forName(name);
      return c == LocalDateTime.class ? Timestamp.class : c;
    } catch (ClassNotFoundException e) {
      // An unknown class becomes byte[], which isCellEditable treats as read-only.
      return byte[].class;
    }
  }

  private int indexOf(String column) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(column)) {
        return i;
      }
    }
    return -1;
  }

  /** Writes changed and new rows, reads the rows again and releases the connection. */
  public boolean save() {
    try {
      for (Row row : rows) {
        // Rows from addRow have position 0; they are inserted in the second loop instead.
        if (row.position > 0 && !row.changed.isEmpty()) {
          rs.absolute(row.position);
          for (int c = row.changed.nextSetBit(0); c >= 0; c = row.changed.nextSetBit(c + 1)) {
            rs.updateObject(c + 1, row.values[c]);
          }
          rs.updateRow();
        }
      }
      for (Row row : rows) {
        if (row.position == 0) {
          rs.moveToInsertRow();
          for (int c = 0; c < names.length; c++) {
            // Columns that are still null are not set on the insert row.
            if (row.values[c] != null) {
              rs.updateObject(c + 1, row.values[c]);
            }
          }
          rs.insertRow();
        }
      }
      if (!connection.getAutoCommit()) {
        connection.commit();
      }
      // Reading again gives the new rows their positions, clears the changed bits and refreshes
      // records.
      read();
      return true;
    } catch (Exception e) {
      Logger.logException(e);
      return false;
    } finally {
      // Runs after success as well, so a second save needs load first; on failure the edits stay
      // in rows.
      close();
    }
  }

  /** Closes the result set and gives the connection back; the rows stay. */
  public void close() {
    try {
      if (statement != null) {
        statement.close();
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
    if (connection != null) {
      connector.releaseConnection(connection, connector.getDefaultPool());
    }
    statement = null;
    rs = null;
    connection = null;
  }

  /** The rows as records: as loaded, or as saved after save(). */
  public Vector getRecords() {
    return new Vector<>(records);
  }

  /** Row state mask: 1 = A, 2 = I, 4 = D. */
  public void setMode(int mode) {
    this.mode = mode;
    refilter();
  }

  public void setFilter(String filter) {
    this.filter = filter != null ? filter.toLowerCase(Locale.ROOT) : "";
    refilter();
  }

  /** Adds an empty row (row state A) and returns its index in the table. */
  public int addRow() {
    Row row = new Row(0, new Object[names.length]);
    if (stateColumn >= 0) {
      row.values[stateColumn] = "A";
      row.changed.set(stateColumn);
    }
    rows.add(row);
    // Appended to view directly; filtered keeps it too, since rows with position 0 pass every mode
    // and filter.
    view.add(row);
    fireTableRowsInserted(view.size() - 1, view.size() - 1);
    return view.size() - 1;
  }

  private void refilter() {
    view = filtered();
    fireTableDataChanged();
  }

  private List<Row> filtered() {
    List<Row> list = new ArrayList<>();
    for (Row row : rows) {
      if (row.position == 0 || (passesState(row) && containsFilter(row))) {
        list.add(row);
      }
    }
    return list;
  }

  private boolean passesState(Row row) {
    if (stateColumn < 0) {
      return true;
    }
    int flag = "AID".indexOf(String.valueOf(row.values[stateColumn]).trim());
    return flag >= 0 && (mode & (1 << flag)) != 0;
  }

  private boolean containsFilter(Row row) {
    if (filter.isEmpty()) {
      return true;
    }
    for (int c : shown) {
      // Only shown columns are searched, so text in hidden columns never matches.
      if (String.valueOf(row.values[c]).toLowerCase(Locale.ROOT).contains(filter)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getRowCount() {
    return view.size();
  }

  @Override
  public int getColumnCount() {
    return shown.length;
  }

  @Override
  public String getColumnName(int column) {
    return names[shown[column]];
  }

  @Override
  public Class getColumnClass(int column) {
    Class c = classes[shown[column]];
    // Numbers, booleans and strings keep their class so JTable uses its matching renderers and
    // editors; every other class falls back to Object.
    return Number.class.isAssignableFrom(c) || c == Boolean.class || c == String.class ? c
        : Object.class;
  }

  @Override
  public Object getValueAt(int row, int column) {
    return view.get(row).values[shown[column]];
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    Class c = classes[shown[column]];
    // Generated columns and binary or blob columns stay read-only.
    return !generated[shown[column]] && c != byte[].class && !Blob.class.isAssignableFrom(c);
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    int c = shown[column];
    Class type = classes[c];
    // An empty entry in a non-text column is stored as null.
    if (value instanceof String && ((String) value).isEmpty() && type != String.class) {
      value = null;
    } else if (value instanceof String && type == java.sql.Timestamp.class) {
      // Timestamp.valueOf and Date.valueOf throw IllegalArgumentException on a badly formed text,
      // which the dialog's cell editor turns into a red border, leaving the cell in editing.
      value = java.sql.Timestamp.valueOf((String) value);
    } else if (value instanceof String && type == java.sql.Date.class) {
      value = java.sql.Date.valueOf((String) value);
    }
    Row r = view.get(row);
    r.values[c] = value;
    // Marks only this column, so save updates just the edited cells.
    r.changed.set(c);
    // row is the index in view, which is the index the table holds.
    fireTableCellUpdated(row, column);
  }
}
