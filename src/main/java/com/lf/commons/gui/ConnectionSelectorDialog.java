/*
 * Lets the user pick several connection descriptors in a modal dialog and reports whether the pick
 * differs from the starting one. setDescriptors fills the list and selects the starting entries;
 * showDialog blocks until OK, Cancel or the window is closed; getSelection then returns the new
 * pick or the starting array, depending on the status.
 */
package com.lf.commons.gui;

import com.lf.commons.db.ConnectionDescriptor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Modal list of connection descriptors to choose from. getStatus(): 1 = OK with a changed
 * selection, 2 = OK with the selection unchanged, 3 = cancelled, 0 = not shown yet.
 */
public class ConnectionSelectorDialog extends JDialog {

  private final JList<ConnectionDescriptor> list = new JList<>();
  /**
   * The descriptors selected when the dialog was filled; never null, and kept as given even for
   * entries missing from the list.
   */
  private ConnectionDescriptor[] preselected = new ConnectionDescriptor[0];
  private int status = 0;

  public ConnectionSelectorDialog(Window owner) {
    super(owner, ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
    // Compares as sets, so order and duplicates do not count: preselected A,B with a selection of
    // B,A closes with 2, while also selecting C closes with 1.
    ok.addActionListener(e -> close(
        new HashSet<>(Arrays.asList(preselected)).equals(new HashSet<>(list.getSelectedValuesList()))
            ? 2 : 1));
    JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    cancel.addActionListener(e -> close(3));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    JScrollPane scroll = new JScrollPane(list);
    scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    setSize(360, 300);
  }

  /** The descriptors to choose from and those selected at first. */
  public void setDescriptors(ConnectionDescriptor[] all, ConnectionDescriptor[] selected) {
    list.setListData(all);
    preselected = selected != null ? selected : new ConnectionDescriptor[0];
    List<ConnectionDescriptor> items = Arrays.asList(all);
    // Selects by equals; a preselected descriptor that is not in all gets index -1 and is dropped
    // from the list selection, though it stays in preselected.
    list.setSelectedIndices(Arrays.stream(preselected).mapToInt(items::indexOf)
        .filter(i -> i >= 0).toArray());
  }

  /** Shows the dialog and returns the status. */
  public int showDialog() {
    // Set before the modal wait so that closing the window, which never calls close, still reads
    // as cancelled.
    status = 3;
    setLocationRelativeTo(getOwner());
    setVisible(true);
    return status;
  }

  public int getStatus() {
    return status;
  }

  /** The chosen descriptors (after OK), else the preselected ones. */
  public ConnectionDescriptor[] getSelection() {
    // Only a changed OK returns the list's pick; an unchanged OK or a cancel returns the
    // preselected array itself.
    return status == 1 ? list.getSelectedValuesList().toArray(new ConnectionDescriptor[0])
        : preselected;
  }

  private void close(int s) {
    status = s;
    dispose();
  }
}
