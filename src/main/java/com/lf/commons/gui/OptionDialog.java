package com.lf.commons.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Modal message dialog with a row of buttons. getResult() is the index of the pressed button
 * (in the order they were added); closing the window or the cancel key gives the index of the
 * Cancel standard button, or -1 without one.
 */
public class OptionDialog extends JDialog {

  public static final int OK = 1;
  public static final int CANCEL = 2;

  private final JLabel message = new JLabel();
  private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private final List<JButton> buttons = new ArrayList<>();
  private int cancelIndex = -1;
  private int result = -1;

  public OptionDialog(Window owner) {
    super(owner, ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    message.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    message.setVerticalAlignment(JLabel.TOP);
    getContentPane().add(message, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        result = cancelIndex;
      }
    });
  }

  public static OptionDialog create(Component owner) {
    return new OptionDialog(WindowUtils.getWindow(owner));
  }

  public void setMessage(String text) {
    message.setText(text.startsWith("<html>") ? text
        : "<html>" + text.replace("\n", "<br>") + "</html>");
  }

  /** Pressing key closes the dialog as if Cancel was pressed. */
  public void setCancelKey(int key) {
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(key, 0), "cancel");
    getRootPane().getActionMap().put("cancel", new AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        close(cancelIndex);
      }
    });
  }

  /** Adds a button; pressing it closes the dialog with its index as result. */
  public JButton addButton(String text) {
    JButton b = new JButton(text);
    int index = buttons.size();
    b.addActionListener(e -> close(index));
    buttons.add(b);
    buttonPanel.add(b);
    return b;
  }

  /** Adds the standard button OK or CANCEL. */
  public JButton addStandardButton(int type) {
    String key = type == CANCEL ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText";
    if (type == CANCEL) {
      cancelIndex = buttons.size();
    }
    return addButton(UIManager.getString(key));
  }

  /** Makes the button at index the one Enter presses. */
  public void setDefaultButton(int index) {
    getRootPane().setDefaultButton(buttons.get(index));
  }

  public int getResult() {
    return result;
  }

  private void close(int r) {
    result = r;
    dispose();
  }
}
