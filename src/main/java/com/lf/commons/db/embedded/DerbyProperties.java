package com.lf.commons.db.embedded;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import com.lf.commons.core.Logger;

/** Derby database properties and the database lock. */
public final class DerbyProperties {

  private DerbyProperties() {
  }

  /** Sets a database property of the connection's database. */
  public static void set(Connection c, String key, String value) throws SQLException {
    try (CallableStatement cs =
        c.prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)")) {
      cs.setString(1, key);
      cs.setString(2, value);
      cs.execute();
    }
  }

  /**
   * Checks the lock file db.lck of a database: true when the database can be used (no lock, a
   * stale lock, or booted in this program); false when another program has it booted, which is
   * then told to the user (over owner, unless headless).
   */
  public static boolean checkLock(File lockFile, Component owner) {
    if (!lockFile.exists()) {
      return true;
    }
    String holder = "?";
    try (DataInputStream in = new DataInputStream(new FileInputStream(lockFile))) {
      holder = in.readUTF();
    } catch (IOException e) {
      // unreadable lock content; the exclusive lock decides
    }
    // Derby holds a file lock on dbex.lck while the database is booted
    File exclusiveLock = new File(lockFile.getParentFile(), "dbex.lck");
    if (!exclusiveLock.exists()) {
      return true;
    }
    try (FileChannel ch = FileChannel.open(exclusiveLock.toPath(), StandardOpenOption.READ,
        StandardOpenOption.WRITE)) {
      FileLock lock = ch.tryLock();
      if (lock != null) {
        lock.release();
        return true;
      }
    } catch (OverlappingFileLockException e) {
      return true;
    } catch (IOException e) {
      return true;
    }
    String msg = "The database " + lockFile.getParentFile().getName()
        + " is in use by another program (lock " + holder + ").";
    Logger.log(Level.WARNING, msg);
    if (owner != null && !GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(owner, msg, "Database locked", JOptionPane.WARNING_MESSAGE);
    }
    return false;
  }
}
