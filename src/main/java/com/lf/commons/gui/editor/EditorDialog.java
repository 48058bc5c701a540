package com.lf.commons.gui.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal table editor over an {@link EditorModel}, with a filter field and New, Save and Cancel.
 * showDialog(): 1 = saved, 2 = cancelled, -1 = the model could not be loaded or saved.
 */
public class EditorDialog extends JDialog {

  private final JTable table = new JTable();
  private final JTextField filterField = new JTextField(24);
  private EditorModel model;
  private int mode = 7;
  private int index = -1;
  private int result = 0;

  public EditorDialog(Window owner) {
    super(owner, ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    table.setFillsViewportHeight(true);
    // A value that the model cannot take (IllegalArgumentException) is refused as the table
    // refuses a number: the cell stays in editing with a red border
    JTextField cell = new JTextField();
    table.setDefaultEditor(Object.class, new DefaultCellEditor(cell) {
      @Override
      public Component getTableCellEditorComponent(JTable t, Object value, boolean selected,
          int row, int column) {
        cell.setBorder(new LineBorder(Color.black));
        return super.getTableCellEditorComponent(t, value, selected, row, column);
      }

      @Override
      public boolean stopCellEditing() {
        try {
          return super.stopCellEditing();
        } catch (IllegalArgumentException e) {
          cell.setBorder(new LineBorder(Color.red));
          return false;
        }
      }
    });
    filterField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        filterChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        filterChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        filterChanged();
      }
    });
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(new JLabel("Filter:"));
    top.add(filterField);
    JButton newButton = new JButton("New");
    newButton.addActionListener(e -> addRow());
    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(e -> save());
    JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    cancelButton.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(newButton);
    buttons.add(saveButton);
    buttons.add(cancelButton);
    // Wide tables scroll sideways instead of squeezing their columns
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    JScrollPane scroll = new JScrollPane(table);
    scroll.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(saveButton);
    setSize(800, 450);
  }

  /** A null model (its loader failed) makes showDialog return the error code. */
  public void setModel(EditorModel model) {
    this.model = model;
    if (model != null) {
      table.setModel(model);
      model.setMode(mode);
    }
    filterChanged();
  }

  /** Row state mask of the rows shown: 1 = A (active), 2 = I (inactive), 4 = D (deleted). */
  public void setMode(int mode) {
    this.mode = mode;
    if (model != null) {
      model.setMode(mode);
    }
  }

  /** Shows only the rows containing text. */
  public void setFilter(String text) {
    filterField.setText(text);
  }

  /** Selects the row at index when the dialog opens. */
  public void setIndex(int index) {
    this.index = index;
  }

  /** Loads the model and shows the dialog; returns 1 saved, 2 cancelled, -1 error. */
  public int showDialog() {
    if (model == null || (!model.isLoaded() && !model.load())) {
      return result = -1;
    }
    result = 2;
    if (index >= 0 && index < table.getRowCount()) {
      table.setRowSelectionInterval(index, index);
    }
    setLocationRelativeTo(getOwner());
    setVisible(true);
    model.close();
    return result;
  }

  /** The model's records: as loaded, or as saved. */
  public Vector getResult() {
    return model != null ? model.getRecords() : new Vector();
  }

  private void filterChanged() {
    if (model != null) {
      model.setFilter(filterField.getText());
    }
  }

  private void addRow() {
    stopEditing();
    int row = model.addRow();
    table.setRowSelectionInterval(row, row);
    table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }

  private void save() {
    if (!stopEditing()) {
      return;
    }
    if (model.save()) {
      result = 1;
    } else {
      result = -1;
      JOptionPane.showMessageDialog(this, "The changes could not be saved.", getTitle(),
          JOptionPane.ERROR_MESSAGE);
    }
    dispose();
  }

  /** False when the cell being edited refuses its value. */
  private boolean stopEditing() {
    return table.getCellEditor() == null || table.getCellEditor().stopCellEditing();
  }
}
