package com.lf.commons.task;

import com.lf.commons.db.ConnectionDescriptor;
import com.lf.commons.db.DatabaseConnection;
import com.lf.commons.ui.Icons;

/** Tasks that retry connecting a connection. */
public final class RetryTasks {

  private RetryTasks() {
  }

  /**
   * A task that connects the descriptor's connection again every intervalSeconds until it is
   * connected (success) or timeoutSeconds have passed. When cancelable, cancel() stops it; when
   * report, each failed attempt is shown as the task's message. owner is unused (may be null).
   */
  public static Task create(Object owner, String helpId, final ConnectionDescriptor descriptor,
      final int timeoutSeconds, final boolean cancelable, final int intervalSeconds,
      final boolean report) {
    Task.Job job = task -> {
      DatabaseConnection conn = descriptor.getManager().findConnection(descriptor.getId(null));
      if (conn == null) {
        return false;
      }
      long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
      int attempt = 0;
      while (true) {
        attempt++;
        int status = conn.connect(conn.getConnectionUrl());
        if (status == 0) {
          return true;
        }
        if (status == 2) {
          // Credentials are missing; trying again will not help
          return false;
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0 || (cancelable && task.isCancelled())) {
          return false;
        }
        if (report) {
          task.setMessage("Attempt " + attempt + " failed, retrying for " + (left / 1000)
              + " s");
        }
        Thread.sleep(Math.min(left, Math.max(1, intervalSeconds) * 1000L));
        if (cancelable && task.isCancelled()) {
          return false;
        }
      }
    };
    return new Task("Connect " + descriptor.getName(""), Icons.load(Icons.defaultIconId), helpId,
        job);
  }
}
