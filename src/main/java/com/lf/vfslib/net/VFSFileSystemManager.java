package com.lf.vfslib.net;

import org.apache.commons.vfs2.impl.StandardFileSystemManager;

/**
 * File system manager with the standard providers (file:, jar:, zip:, http: and the others
 * commons-vfs2 configures). Call init() once before use; CoreServices.getFileSystemManager()
 * gives an initialized shared instance.
 */
public class VFSFileSystemManager extends StandardFileSystemManager {

  public VFSFileSystemManager() {
    // The base class looks up "providers.xml" relative to getClass(), i.e. this package, so
    // point it at the one shipped beside StandardFileSystemManager.
    setConfiguration(StandardFileSystemManager.class.getResource("providers.xml"));
  }
}
