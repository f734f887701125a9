package com.cysavel.river.cluster.v2.api;

/**
 * Interface for manager that will report state of cluster.
 */
public interface ClusterObserver {
    /**
     * Returns a snapshot of the cluster; reading it may fail.
     */
    ClusterState getState() throws Exception;
}
