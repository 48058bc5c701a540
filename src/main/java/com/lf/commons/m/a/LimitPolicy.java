package com.lf.commons.m.a;

import com.lf.commons.m.Record;

/**
 * Releases a pooled object once it has been idle (not handed out) for longer than the limit in
 * minutes, counted from the record's lastUsed time.
 */
public class LimitPolicy {

  protected final int limit;

  public LimitPolicy(int limitMinutes) {
    this.limit = limitMinutes;
  }

  public boolean shouldRelease(Record rec) {
    if (rec.lastUsed == null)
      return false;
    return System.currentTimeMillis() - rec.lastUsed.getTime() > limit * 60000L;
  }

  @Override
  public String toString() {
    return "LimitPolicy(" + limit + " min)";
  }
}
