package com.lf.commons.task;

import java.util.TimerTask;

import com.lf.commons.core.Logger;

/**
 * A job for the Scheduler: runs every cycle seconds after an initial delay in seconds, or once
 * after the delay when once is true.
 */
public class ScheduledTask extends TimerTask {

  private final Runnable job;
  private final String description;
  private final int cycle;
  private final int delay;
  private final boolean once;

  public ScheduledTask(Runnable job, String description, String name, int cycle, int delay,
      boolean once) {
    this.job = job;
    this.description = description;
    this.cycle = cycle;
    this.delay = delay;
    this.once = once;
  }

  @Override
  public void run() {
    try {
      job.run();
    } catch (RuntimeException e) {
      // A failing run must not end the timer thread of the other jobs
      Logger.logException(e);
    }
  }

  public String getDescription() {
    return description;
  }

  public int getCycle() {
    return cycle;
  }

  public int getDelay() {
    return delay;
  }

  public boolean isOnce() {
    return once;
  }
}
