/*
 * Builds the program's dialogs on demand: getService returns a new ConnectionSelectorDialog for
 * CONNECTION_SELECTOR and a new EditorDialog for any other key, both owned by the main window.
 * Editor titles come from the texts declared on the private constructor, looked up through
 * AppContext.getText by the same key. Nothing is cached, so two calls never share a dialog.
 */
package com.lf.battman.core;

import com.lf.commons.gui.ConnectionSelectorDialog;
import com.lf.commons.gui.editor.EditorDialog;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;

/** Creates the program's dialogs by key: a new one on each call. */
public class ServiceFactory {

  public static final String CONNECTION_SELECTOR = "CONNECTION_SELECTOR";
  public static final String BATTERY_EDITOR = "BATTERY_EDITOR";
  public static final String MYBATTERY_EDITOR = "MYBATTERY_EDITOR";
  public static final String DEVICE_EDITOR = "DEVICE_EDITOR";
  public static final String LOCATION_EDITOR = "LOCATION_EDITOR";
  public static final String ORGANIZATION_EDITOR = "ORGANIZATION_EDITOR";
  public static final String SERVICE_CONFIG_EDITOR = "SERVICE_CONFIG_EDITOR";
  public static final String USER_EDITOR = "USER_EDITOR";
  public static final String EDIT_TASK = "EDIT_TASK";
  public static final String SAVE_TASK = "SAVE_TASK";

  private static final ServiceFactory INSTANCE = new ServiceFactory();

  /**
   * Each editor key needs an entry here; without one AppContext.getText falls back to the key
   * itself, so the title would read, for example, "USER_EDITOR".
   */
  @LocalizedTexts(texts = {
      @LocalizedText(key = "BATTERY_EDITOR", text = "Batteries"),
      @LocalizedText(key = "MYBATTERY_EDITOR", text = "My Batteries"),
      @LocalizedText(key = "DEVICE_EDITOR", text = "Devices"),
      @LocalizedText(key = "LOCATION_EDITOR", text = "Locations"),
      @LocalizedText(key = "ORGANIZATION_EDITOR", text = "Organizations"),
      @LocalizedText(key = "SERVICE_CONFIG_EDITOR", text = "Service Configuration"),
      @LocalizedText(key = "USER_EDITOR", text = "Users"),
      @LocalizedText(key = "EDIT_TASK", text = "New Measurement Data"),
      @LocalizedText(key = "SAVE_TASK", text = "Measurement Data")})
  private ServiceFactory() {
  }

  public static ServiceFactory getInstance() {
    return INSTANCE;
  }

  /** A new connection selector for CONNECTION_SELECTOR, else a new editor titled for the key. */
  public Object getService(String key) {
    // This is null until AppContext.start has built the main window, so dialogs made before then
    // get a null owner.
    java.awt.Window owner = AppContext.getInstance().getMainWindow();
    if (CONNECTION_SELECTOR.equals(key)) {
      return new ConnectionSelectorDialog(owner);
    }
    EditorDialog editor = new EditorDialog(owner);
    editor.setTitle(AppContext.getText(ServiceFactory.class, key));
    return editor;
  }
}
