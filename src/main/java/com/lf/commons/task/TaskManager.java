package com.lf.commons.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Runs tasks on worker threads and knows which of them are still running. */
public class TaskManager {

  private final Set<Task> running = Collections.synchronizedSet(new HashSet<Task>());

  /** Starts the task on a new worker thread. */
  public void start(final Task task) {
    running.add(task);
    Thread t = new Thread(() -> {
      try {
        task.run();
      } finally {
        running.remove(task);
      }
    }, "Task " + task.getTitle());
    t.setDaemon(true);
    t.start();
  }

  public boolean isRunning(Task task) {
    return running.contains(task);
  }
}
