package com.lf.battman.core;

/**
 * The columns of SYSUSER that the user editor shows and the ones it keeps hidden.
 */
public class UserEditorSettings {

  private static final String[] COLUMNS = { "USLOGIN", "USNAME", "USTYPE", "USACCESS", "USCOMMENT", "USPHOTONAME",
                                            "USROWSTATE", "USCREATED", "USCHANGED", "USCHUSER" };

  // The id, the password hash (only updatePassword writes it) and the photo bytes.
  private static final String[] HIDDEN_COLUMNS = { "USID", "USPWDHASH", "USPHOTO" };

  public static String[] getColumns() {
    return COLUMNS.clone();
  }

  public static String[] getHiddenColumns() {
    return HIDDEN_COLUMNS.clone();
  }
}
