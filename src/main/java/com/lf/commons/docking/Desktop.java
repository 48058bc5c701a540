package com.lf.commons.docking;

import com.lf.commons.gui.WindowUtils;
import com.lf.commons.service.ServiceRegistry;
import com.lf.commons.task.Task;
import com.lf.commons.task.TaskManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * The work area: dockable panels as tabs above a status bar. It is the service registry whose
 * providers are its panels, and runs tasks with a progress dialog.
 */
public class Desktop extends JPanel implements ServiceRegistry {

  private final JTabbedPane tabs = new JTabbedPane();
  private final StatusBar statusBar = new StatusBar();
  private final TaskManager taskManager = new TaskManager();
  private final List<DockablePanel> panels = new ArrayList<>();

  public Desktop() {
    super(new BorderLayout());
    add(tabs, BorderLayout.CENTER);
    add(statusBar, BorderLayout.SOUTH);
  }

  public StatusBar getStatusBar() {
    return statusBar;
  }

  public TaskManager getTaskManager() {
    return taskManager;
  }

  /** Adds the panel and shows it. */
  public void addPanel(DockablePanel panel) {
    synchronized (panels) {
      panels.add(panel);
    }
    panel.desktop = this;
    showPanel(panel);
  }

  /** Shows the panel's tab and selects it. */
  public void showPanel(DockablePanel panel) {
    boolean wasHidden = panel.hidden;
    panel.hidden = false;
    onEdt(() -> {
      if (wasHidden) {
        tabs.addTab(panel.getTitle(), panel);
      }
      tabs.setSelectedComponent(panel);
    });
  }

  /** Removes the panel's tab; the panel stays registered. */
  public void hidePanel(DockablePanel panel) {
    panel.hidden = true;
    onEdt(() -> tabs.remove(panel));
  }

  /** The panels that are instances of type. */
  public DockablePanel[] getPanels(Class type) {
    synchronized (panels) {
      return panels.stream().filter(type::isInstance).toArray(DockablePanel[]::new);
    }
  }

  /** The first panel of type, or null. */
  public DockablePanel getPanel(Class type) {
    DockablePanel[] found = getPanels(type);
    return found.length > 0 ? found[0] : null;
  }

  @Override
  public DockablePanel[] getProviders(Class type) {
    return getPanels(type);
  }

  /**
   * Starts the task and returns when it has ended. On the event thread a modal dialog shows the
   * task's message and lets the user cancel it; elsewhere (or headless) this just waits.
   */
  public void runTask(Task task, ImageIcon icon, String dialogId, Object owner) {
    taskManager.start(task);
    if (GraphicsEnvironment.isHeadless() || !SwingUtilities.isEventDispatchThread()) {
      while (taskManager.isRunning(task)) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      return;
    }
    Component parent = owner instanceof Component ? (Component) owner : this;
    JDialog dlg = new JDialog(WindowUtils.getWindow(parent), task.getTitle(),
        Dialog.ModalityType.APPLICATION_MODAL);
    dlg.setName(dialogId);
    dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    if (icon != null) {
      dlg.setIconImage(icon.getImage());
    }
    JLabel message = new JLabel(" ", icon, JLabel.LEADING);
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    bar.setPreferredSize(new Dimension(380, 16));
    JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    cancel.addActionListener(e -> {
      task.cancel();
      cancel.setEnabled(false);
    });
    JPanel south = new JPanel();
    south.add(cancel);
    JPanel content = new JPanel(new BorderLayout(8, 8));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
    content.add(message, BorderLayout.NORTH);
    content.add(bar, BorderLayout.CENTER);
    content.add(south, BorderLayout.SOUTH);
    dlg.setContentPane(content);
    dlg.pack();
    dlg.setLocationRelativeTo(parent);
    Timer timer = new Timer(200, e -> {
      String m = task.getMessage();
      message.setText(m == null || m.isEmpty() ? " " : m);
      if (!taskManager.isRunning(task)) {
        dlg.dispose();
      }
    });
    timer.start();
    dlg.setVisible(true);
    timer.stop();
  }

  private static void onEdt(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }
}
