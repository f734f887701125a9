package com.cysavel.river.cluster.v2.api;

/**
 * ClusterOperation describes an action that should be taken with the cluster.
 */
public interface ClusterOperation {
    /**
     * A single reconciliation step; it may throw.
     */
    void execute() throws Exception;
}
