package com.lf.commons.core;

import com.lf.vfslib.net.VFSFileSystemManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileSystemException;

/** Process-wide settings and the shared file system manager. */
public class CoreServices {

  private static final Map<String, Object> settings = new HashMap<String, Object>();
  private static VFSFileSystemManager fileSystemManager;

  private CoreServices() {
  }

  /** The value of a setting, or def when it was never set. */
  public static synchronized Object getSetting(String key, Object def) {
    return settings.containsKey(key) ? settings.get(key) : def;
  }

  public static synchronized void setSetting(String key, Object value) {
    settings.put(key, value);
  }

  /** The shared, initialized file system manager (created on first use). */
  public static synchronized VFSFileSystemManager getFileSystemManager() {
    if (fileSystemManager == null) {
      VFSFileSystemManager fs = new VFSFileSystemManager();
      try {
        fs.init();
      } catch (FileSystemException ex) {
        throw new IllegalStateException(ex);
      }
      fileSystemManager = fs;
    }
    return fileSystemManager;
  }
}
