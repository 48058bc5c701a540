/*
 * Asks for a user name and a password in a modal dialog and records how the dialog was left.
 * create finds the owner window and turns its third argument into an icon or a subtitle; callers
 * then add buttons and options before getResult shows the dialog. setVisible resets the result and
 * places the focus. Each way out (a button, Enter in a field, the close key or the window's close
 * box) sets result before the dialog is disposed, so the blocking setVisible call returns with the
 * result already set.
 */
package com.lf.commons.gui;

import com.lf.commons.ui.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Modal dialog asking for a user name and a password. getResult(): 1 = accepted (OK or Enter),
 * 2 = cancelled (Cancel, close key or closing the window); it shows the dialog first if it was
 * not shown yet. Buttons are added by addAcceptButton/addCancelButton.
 */
public class LoginDialog extends JDialog {

  private final JLabel header = new JLabel();
  private final JLabel message = new JLabel();
  private final JLabel help = new JLabel();
  private final JTextField userField = new JTextField(20);
  private final JPasswordField passwordField = new JPasswordField(20);
  private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  /**
   * Set by the first setVisible(true); getResult shows the dialog only while this is still false.
   */
  private boolean shown = false;
  private int result = 0;

  public LoginDialog(Window owner, String title, String message) {
    super(owner, title, ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.message.setText(message);
    header.setVisible(false);
    help.setVisible(false);
    JPanel form = new JPanel(new GridBagLayout());
    form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.fill = GridBagConstraints.HORIZONTAL;
    // The message and the help line span both columns, on rows 0 and 3, around the user name and
    // password rows 1 and 2.
    c.gridwidth = 2;
    c.gridy = 0;
    form.add(this.message, c);
    c.gridy = 3;
    form.add(help, c);
    c.gridwidth = 1;
    addRow(form, 1, "User name:", userField);
    addRow(form, 2, "Password:", passwordField);
    getContentPane().add(header, BorderLayout.NORTH);
    getContentPane().add(form, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Enter in either field accepts, even when no accept button was added.
    userField.addActionListener(e -> close(1));
    passwordField.addActionListener(e -> close(1));
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing by the window's close box counts as cancel; DISPOSE_ON_CLOSE then ends the modal
        // wait.
        result = 2;
      }
    });
    pack();
  }

  /** Creates the dialog; iconName is an icon resource, or else a subtitle shown on top. */
  public static LoginDialog create(Component owner, String title, String iconName) {
    LoginDialog d = new LoginDialog(WindowUtils.getWindow(owner), title, null);
    // The pattern must match the whole name, ignoring case: logo.PNG loads an icon, while Welcome
    // back becomes the subtitle text.
    if (iconName != null && iconName.matches("(?i).*\\.(png|gif|jpg)")) {
      d.header.setIcon(Icons.loadIcon(iconName));
    } else {
      d.header.setText(iconName);
    }
    // A null iconName leaves the header hidden.
    d.header.setVisible(iconName != null);
    return d;
  }

  private static void addRow(JPanel form, int row, String label, JComponent field) {
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.gridy = row;
    c.anchor = GridBagConstraints.WEST;
    form.add(new JLabel(label), c);
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    form.add(field, c);
  }

  public void setHelpText(String text) {
    help.setText(text);
    // Null or empty text hides the help line so it takes no space.
    help.setVisible(text != null && !text.isEmpty());
  }

  /** true shows the subtitle as a white banner, false as a plain line. */
  public void setUseCustomRenderer(boolean custom) {
    header.setOpaque(custom);
    // The white background is painted only when custom has made the label opaque.
    header.setBackground(Color.WHITE);
    header.setBorder(custom
        ? BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
            BorderFactory.createEmptyBorder(8, 8, 8, 8))
        : BorderFactory.createEmptyBorder(8, 8, 0, 8));
  }

  public JButton addAcceptButton() {
    JButton b = new JButton(UIManager.getString("OptionPane.okButtonText"));
    b.addActionListener(e -> close(1));
    buttons.add(b);
    // Enter anywhere in the dialog presses this button.
    getRootPane().setDefaultButton(b);
    return b;
  }

  public JButton addCancelButton() {
    JButton b = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    b.addActionListener(e -> close(2));
    buttons.add(b);
    return b;
  }

  /** true keeps the dialog above other windows. */
  public void setKeepFocus(boolean keep) {
    setAlwaysOnTop(keep);
  }

  /** Pressing key cancels the dialog. */
  public void setCloseKey(int key) {
    // WHEN_IN_FOCUSED_WINDOW makes the key work whichever field has focus; modifiers 0 means only
    // the plain key, with no Shift or Ctrl.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(key, 0), "close");
    getRootPane().getActionMap().put("close", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        close(2);
      }
    });
  }

  public void setUserName(String name) {
    userField.setText(name);
  }

  public String getUserName() {
    return userField.getText();
  }

  public String getPassword() {
    return new String(passwordField.getPassword());
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      shown = true;
      // Clears the result of any earlier showing, so a dialog shown again reports only how this
      // showing ended. Focus then goes to the user field when it is empty, and otherwise to the
      // password field.
      result = 0;
      (userField.getText().isEmpty() ? userField : passwordField).requestFocusInWindow();
    }
    super.setVisible(visible);
  }

  /** Returns 1 if accepted, 2 if cancelled; shows the dialog first if it was never shown. */
  public int getResult() {
    // Shows the dialog at most once through this method; later calls just return the stored
    // result.
    if (!shown) {
      setLocationRelativeTo(getOwner());
      setVisible(true);
    }
    return result;
  }

  private void close(int r) {
    // Stored before dispose, because dispose ends the modal setVisible call that getResult is
    // waiting in.
    result = r;
    dispose();
  }
}
