package com.cysavel.river.cluster.v2.api;

import com.google.common.collect.ImmutableList;

/**
 * ClusterScheduler describes scheduler interface used to reconcile the state of the cluster.
 */
public interface ClusterScheduler {
    /**
     * Derives the operations needed to bring the given state in line; the list returned cannot be
     * modified.
     */
    ImmutableList<ClusterOperation> run(ClusterState state);
}
