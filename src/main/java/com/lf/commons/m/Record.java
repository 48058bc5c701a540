package com.lf.commons.m;

import com.lf.commons.m.a.LimitPolicy;

import java.util.Date;

/**
 * Describes one pooled object: the object, the key it was made for, its type name, the policy
 * that decides when it is released while idle, and when it was created and last handed out.
 */
public class Record {

  public Object object;
  public Object owner;
  public String type;
  public LimitPolicy releaseStrategy;
  public Date created;
  public Date lastUsed;
  public int useCount;
  public int errorCount;

  public Record(Object object, Object owner, String type, LimitPolicy releaseStrategy, Date created,
      int useCount, int errorCount) {
    this.object = object;
    this.owner = owner;
    this.type = type;
    this.releaseStrategy = releaseStrategy;
    this.created = created;
    this.lastUsed = created;
    this.useCount = useCount;
    this.errorCount = errorCount;
  }
}
