package com.lf.commons.docking.output;

import com.lf.commons.docking.DockablePanel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/** Dockable panel with one tab per log file. */
public class OutputWindow extends DockablePanel {

  private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);

  public OutputWindow(String title) {
    super(title);
    add(tabs, BorderLayout.CENTER);
  }

  /** Adds a tab titled with the log file's name. */
  public void addTab(LogFilePanel panel) {
    SwingUtilities.invokeLater(() -> tabs.addTab(panel.getFile().getName(), panel));
  }
}
