package com.lf.commons.docking;

import com.lf.commons.service.ServiceProvider;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** A panel the {@link Desktop} shows as a tab; the desktop hands it out as a service provider. */
public class DockablePanel extends JPanel implements ServiceProvider {

  private final String title;
  Desktop desktop;
  boolean hidden = true;

  public DockablePanel(String title) {
    super(new BorderLayout());
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  /** The desktop holding this panel, null before it is added. */
  public Desktop getDesktop() {
    return desktop;
  }

  /** true while the panel is not shown on its desktop. */
  public boolean isHidden() {
    return hidden;
  }
}
