package com.cysavel.river.cluster.v2.api;

import java.util.concurrent.CountDownLatch;

/**
 * Describes interface for Cluster Manager Node. It will ensure that
 * one of the nodes in the cluster will be elected as leader. It will
 * also ensure that jobs are properly assigned and that certain nodes
 * can do certain jobs.
 */
public interface ManagerNode extends ApplicationNode {
    /**
     * Manager node contract: leader election, job management and observer notification.
     */
    boolean isLeader();

    CountDownLatch takeLeadership();

    void leadershipEnded();

    void manageJobs();

    void addObserver(ManagerObserver observer);

    void removeObserver(ManagerObserver observer);
}
