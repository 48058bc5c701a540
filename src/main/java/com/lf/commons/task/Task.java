package com.lf.commons.task;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import com.lf.commons.core.Logger;

/**
 * A unit of work with a title, an icon and a status. run() executes the job in the calling thread:
 * status 1 while running, then 2 on success, 3 on failure or exception, 4 when cancelled.
 */
public class Task {

  /** The work of a task; returns true on success. */
  public interface Job {
    boolean execute(Task task) throws Exception;
  }

  /** Called once the task has ended. */
  public interface FinishListener {
    void taskFinished(Task caller);
  }

  public static final int NEW = 0;
  public static final int RUNNING = 1;
  public static final int SUCCEEDED = 2;
  public static final int FAILED = 3;
  public static final int CANCELLED = 4;

  private final String title;
  private final ImageIcon icon;
  private final Job job;
  private final List<FinishListener> listeners = new ArrayList<FinishListener>();
  private volatile int status = NEW;
  private volatile String message;
  private volatile boolean cancelled;

  public Task(String title, ImageIcon icon, String helpId, Job job) {
    this.title = title;
    this.icon = icon;
    this.job = job;
  }

  /** Runs the job synchronously, then tells the finish listeners. */
  public void run() {
    status = RUNNING;
    int result;
    try {
      boolean ok = job != null && job.execute(this);
      result = cancelled ? CANCELLED : (ok ? SUCCEEDED : FAILED);
    } catch (Exception e) {
      Logger.logException(e);
      setMessage(String.valueOf(e.getMessage()));
      result = cancelled ? CANCELLED : FAILED;
    }
    status = result;
    List<FinishListener> copy;
    synchronized (listeners) {
      copy = new ArrayList<FinishListener>(listeners);
    }
    for (FinishListener l : copy) {
      l.taskFinished(this);
    }
  }

  public int getStatus() {
    return status;
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public String getTitle() {
    return title;
  }

  public Object getJob() {
    return job;
  }

  public void addFinishListener(FinishListener l) {
    synchronized (listeners) {
      listeners.add(l);
    }
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  /** Asks the job to stop; the job checks isCancelled(). */
  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
