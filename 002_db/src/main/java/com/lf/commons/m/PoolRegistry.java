package com.lf.commons.m;

import java.util.ArrayList;
import java.util.List;

/** Keeps every pool created in this program. */
public class PoolRegistry {

  private static final List<PoolBase> pools = new ArrayList<PoolBase>();

  private PoolRegistry() {
  }

  public static synchronized void register(PoolBase pool) {
    if (!pools.contains(pool))
      pools.add(pool);
  }

  public static synchronized PoolBase[] getPools() {
    return pools.toArray(new PoolBase[0]);
  }
}
