package com.lf.commons.m;

/**
 * Base of an object pool. Objects are handed out for a key ("for" object), and each pooled
 * object is described by a {@link Record}.
 */
public abstract class PoolBase {

  public abstract String getPoolName();

  /** Hands out an object for the key, creating one if none is idle. */
  public abstract Object acquire(Object for_);

  public abstract boolean isAcquirable(Object for_);

  /** Destroys the idle objects kept for the key. */
  public abstract void cleanupFor(Object for_);

  /** Destroys the idle objects whose records are not managed by a ReleaseStrategy. */
  public abstract void cleanupUnused();

  /** Destroys the idle objects whose release policy says they should be released. */
  public abstract void releaseIdle();

  public abstract void returnObject(Object object);

  public abstract Record[] getRecords();
}
