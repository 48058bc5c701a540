package com.lf.battman.gui;

import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.gui.ConnectionSelectorDialog;

/** Shows the connection dialogs. */
public final class ConnectionDialogs {

  private ConnectionDialogs() {
  }

  /**
   * Offers the manager's connections, the one of conn selected, and shows the selector (modal:
   * returns when closed); checkAgain is the caller's (it opens sessions for the selection).
   */
  public static ConnectionSelectorDialog showSelector(DatabaseConnection conn,
      ConnectionSelectorDialog dlg, boolean modal, boolean checkAgain) {
    ConnectionDescriptor current = conn.getManager().getDescriptor(conn);
    dlg.setDescriptors(conn.getManager().getDescriptors(),
        current != null ? new ConnectionDescriptor[] {current} : null);
    dlg.setModal(modal);
    dlg.showDialog();
    return dlg;
  }
}
