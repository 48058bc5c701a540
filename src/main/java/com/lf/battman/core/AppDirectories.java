package com.lf.battman.core;

import com.lf.commons.config.Configuration;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.db.embedded.EmbeddedConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The program's folders under its home folder (system property battman.home, default
 * ~/.battman): the configuration file and the embedded database folder.
 */
public class AppDirectories {

  private final File home;
  private final Configuration configuration = new Configuration();
  private final Hashtable<String, Object> beans = new Hashtable<String, Object>();

  public AppDirectories(File home) {
    this.home = home;
    home.mkdirs();
  }

  public File getDatabaseDir() {
    return new File(home, "database");
  }

  public File getConfigurationFile() {
    return new File(home, "configuration.properties");
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /** Reads the configuration file if there is one. */
  public void loadConfiguration() throws IOException {
    File f = getConfigurationFile();
    if (f.isFile()) {
      try (InputStream in = new FileInputStream(f)) {
        configuration.load(in);
      }
    }
  }

  public void storeConfiguration() throws IOException {
    try (OutputStream out = new FileOutputStream(getConfigurationFile())) {
      configuration.store(out);
    }
  }

  /** The prototype of the program's default connection: the embedded database. */
  public DatabaseConnection getDefaultConnector() {
    return EmbeddedConnection.create();
  }

  /** Keeps an object (e.g. a log tab) under a name. */
  public void register(String name, Object bean) {
    beans.put(name, bean);
  }
}
