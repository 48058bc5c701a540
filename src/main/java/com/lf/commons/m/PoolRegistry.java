package com.lf.commons.m;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Keeps every pool created in this program, weakly: a pool no one else holds can be collected. */
public class PoolRegistry {

  private static final Set<PoolBase> pools =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<PoolBase, Boolean>()));

  private PoolRegistry() {
  }

  public static void register(PoolBase pool) {
    pools.add(pool);
  }

  public static PoolBase[] getPools() {
    synchronized (pools) {
      return pools.toArray(new PoolBase[0]);
    }
  }
}
