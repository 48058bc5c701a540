package com.lf.commons.m.a;

/**
 * Marks a release policy that manages the release of its objects itself. A pool's generic
 * cleanupUnused leaves records with such a policy alone; releaseIdle still asks the policy.
 * A plain {@link LimitPolicy} is not a ReleaseStrategy.
 */
public interface ReleaseStrategy {
}
