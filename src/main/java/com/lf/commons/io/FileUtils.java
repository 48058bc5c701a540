package com.lf.commons.io;

import java.io.File;

/** File helpers. */
public class FileUtils {

  private FileUtils() {
  }

  /**
   * Deletes file; a directory is deleted with everything below it. With contentsOnly a directory
   * itself is kept and only its contents are deleted.
   *
   * @return true if everything to be deleted is gone
   */
  public static boolean delete(File file, boolean contentsOnly) {
    boolean ok = true;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        ok &= delete(child, false);
      }
    }
    if (!contentsOnly) {
      ok &= file.delete() || !file.exists();
    }
    return ok;
  }
}
