package com.lf.battman.dialog;

import com.lf.battman.core.ServiceFactory;
import com.lf.battman.core.UserEditorSettings;
import com.lf.battman.model.UserModelFactory;
import com.lf.commons.db.Connector;
import com.lf.commons.gui.editor.EditorDialog;

import java.awt.Component;

/**
 * Opens the user editor on every application user of a connection.
 */
public class UserEditorLauncher {

  /**
   * Shows the user editor (active and inactive users) and returns its result when it is closed.
   * The factory's dialog opens over its own owner, so owner only names the caller's window.
   */
  public static int show(Component owner, Connector connector) {
    EditorDialog editor = (EditorDialog) ServiceFactory.getInstance().getService(ServiceFactory.USER_EDITOR);
    editor.setMode(3);
    editor.setModel(UserModelFactory.create(null, UserEditorSettings.getColumns(), UserEditorSettings.getHiddenColumns(),
                                            connector));
    return editor.showDialog();
  }
}
