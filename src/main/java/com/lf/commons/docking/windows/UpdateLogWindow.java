package com.lf.commons.docking.windows;

import com.lf.commons.docking.DockablePanel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Dockable panel listing the lines a schema update writes. */
public class UpdateLogWindow extends DockablePanel {

  private final JTextArea text = new JTextArea();

  public UpdateLogWindow(String title) {
    super(title);
    text.setEditable(false);
    add(new JScrollPane(text), BorderLayout.CENTER);
  }

  /** Appends one line; any thread. */
  public void append(String line) {
    SwingUtilities.invokeLater(() -> {
      text.append(line + "\n");
      text.setCaretPosition(text.getDocument().getLength());
    });
  }
}
