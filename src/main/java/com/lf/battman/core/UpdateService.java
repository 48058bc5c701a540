// Stand-in for the update service: there is no update server here. checkForUpdates only tells the
// user that the database needs a newer program.
package com.lf.battman.core;

import com.lf.commons.gui.status.MessageType;
import com.lf.commons.i18n.LocalizedText;
import com.lf.commons.i18n.LocalizedTexts;

import java.util.logging.Level;

import javax.swing.JOptionPane;

/** Tells the user that the database schema is newer than this program. */
public class UpdateService {

  @LocalizedTexts(texts = {
      @LocalizedText(key = "UPDATE_TITLE", text = "Program Update Needed"),
      @LocalizedText(key = "UPDATE_MSG",
          text = "The database needs a newer version of this program. Please install it.")})
  public UpdateService() {
  }

  /** Shows the notice in the status bar, and in a dialog too when interactive. */
  public void checkForUpdates(boolean interactive, boolean automatic) {
    AppContext context = AppContext.getInstance();
    String msg = AppContext.getText(UpdateService.class, "UPDATE_MSG");
    AppContext.log(Level.WARNING, msg);
    if (context.getMainWindow() != null) {
      context.getMainWindow().getStatusBar().showMessage(msg, MessageType.WARNING, 15000);
    }
    if (interactive && context.isInteractive()) {
      JOptionPane.showMessageDialog(context.getMainWindow(), msg,
          AppContext.getText(UpdateService.class, "UPDATE_TITLE"), JOptionPane.WARNING_MESSAGE);
    }
  }
}
