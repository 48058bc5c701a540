package com.lf.commons.task;

import java.util.Hashtable;
import java.util.Timer;

/** Runs scheduled tasks, each under a key, on one timer thread. */
public class Scheduler {

  private final Timer timer = new Timer("Scheduler", true);
  private final Hashtable<String, ScheduledTask> tasks = new Hashtable<String, ScheduledTask>();

  public boolean contains(String key) {
    return tasks.containsKey(key);
  }

  /** Schedules the task under key, replacing a task scheduled under the same key. */
  public synchronized void schedule(String key, ScheduledTask task) {
    remove(key);
    long delay = Math.max(0, task.getDelay()) * 1000L;
    if (task.isOnce() || task.getCycle() <= 0) {
      timer.schedule(task, delay);
    } else {
      timer.schedule(task, delay, task.getCycle() * 1000L);
    }
    tasks.put(key, task);
  }

  /** Cancels and forgets the task under key. */
  public synchronized void remove(String key) {
    ScheduledTask task = tasks.remove(key);
    if (task != null) {
      task.cancel();
      timer.purge();
    }
  }
}
