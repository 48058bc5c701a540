package com.lf.commons.docking;

import com.lf.commons.gui.status.MessageType;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/** Status line: a message on the left (INFO, WARNING or ERROR) and an info text on the right. */
public class StatusBar extends JPanel {

  private final JLabel messageLabel = new JLabel(" ");
  private final JLabel infoLabel = new JLabel();
  private volatile String message = "";
  private Timer clearTimer;

  public StatusBar() {
    super(new BorderLayout());
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
        BorderFactory.createEmptyBorder(2, 6, 2, 6)));
    add(messageLabel, BorderLayout.CENTER);
    add(infoLabel, BorderLayout.EAST);
  }

  /** Shows text for millis milliseconds (0 or less: until replaced). Any thread. */
  public void showMessage(String text, MessageType type, int millis) {
    message = text == null ? "" : text;
    String shown = message;
    SwingUtilities.invokeLater(() -> {
      if (clearTimer != null) {
        clearTimer.stop();
      }
      messageLabel.setText(shown.isEmpty() ? " " : shown);
      messageLabel.setForeground(type == MessageType.ERROR ? Color.RED.darker()
          : type == MessageType.WARNING ? new Color(0x9a6700) : UIManager.getColor("Label.foreground"));
      if (millis > 0) {
        clearTimer = new Timer(millis, e -> {
          if (message.equals(shown)) {
            showMessage("", MessageType.INFO, 0);
          }
        });
        clearTimer.setRepeats(false);
        clearTimer.start();
      }
    });
  }

  /** Shows text until the next message. */
  public void showStatus(String text, MessageType type) {
    showMessage(text, type, 0);
  }

  /** The message shown now ("" if none). */
  public String getMessage() {
    return message;
  }

  /** Sets the text on the right (counts and the like). */
  public void setInfo(String text) {
    SwingUtilities.invokeLater(() -> infoLabel.setText(text));
  }
}
