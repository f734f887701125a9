package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.ClusterScheduler;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.ManagerNode;
import com.cysavel.river.cluster.v2.api.ManagerObserver;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of ManagerNode interface
 *
 */
public class BaseManagerNode implements ManagerNode {

    private static Logger log = LoggerFactory.getLogger(BaseManagerNode.class);
    private final NodeInfo nodeInfo;
    private final ClusterObserver clusterObserver;
    private final ClusterManager clusterManager;
    /**
     * Atomic so that isLeader() called from another thread sees the latest value set by
     * takeLeadership() or leadershipEnded().
     */
    private final AtomicBoolean isLeader = new AtomicBoolean();
    private final ClusterScheduler scheduler;
    /**
     * Plain list: observers are notified in the order they were added. Adding the same observer
     * twice notifies it twice, and remove drops only the first copy.
     */
    private final List<ManagerObserver> observers;
    /**
     * Null until the first takeLeadership(), which is why stop() checks it before counting down.
     */
    private CountDownLatch leadershipLatch;

    /**
     * Initialise a manager instance.
     *
     * @param clusterManager Cluster management console
     * @param clusterObserver Cluster observer
     * @param nodeInfo This manager node details
     * @param scheduler Cluster job scheduler
     */
    public BaseManagerNode(
            ClusterManager clusterManager,
            ClusterObserver clusterObserver,
            NodeInfo nodeInfo,
            ClusterScheduler scheduler) {
        this.clusterManager = clusterManager;
        this.clusterObserver = clusterObserver;
        this.nodeInfo = nodeInfo;
        this.scheduler = scheduler;
        this.observers = new ArrayList<>();
    }

    /**
     * See {@link ManagerNode#isLeader()}.
     *
     * @return true if this node is currently the cluster leader
     */
    @Override
    public boolean isLeader() {
        return isLeader.get();
    }

    /**
     * See {@link ManagerNode#getNodeInfo()}.
     *
     * @return Information pertaining to this manager node
     */
    @Override
    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    /**
     * Registers this manager with the cluster.
     */
    public void start() throws Exception {
        clusterManager.registerManager(this);
    }

    /**
     * Unregisters this manager from the cluster and releases any held leadership.
     */
    public void stop() throws Exception {
        // Unregister first, then release the latch. This frees whatever is waiting on the latch
        // returned by takeLeadership(), which ends this node's leadership.
        clusterManager.unregisterManager(this);
        // Only an open latch is counted down. Stopping a node that never led, or stopping it
        // twice, does nothing here.
        if ((leadershipLatch != null) && (leadershipLatch.getCount() > 0)) {
            leadershipLatch.countDown();
        }
    }

    /**
     * See {@link ManagerNode#handleStateChange(ConnectionState)}.
     *
     * @param newState New connection state with the cluster
     */
    @Override
    public void handleStateChange(ConnectionState newState) {
    }

    /**
     * See {@link ManagerNode#takeLeadership()}.
     *
     * @return The latch to hold while the manager is leader
     */
    @Override
    public CountDownLatch takeLeadership() {
        log.info("Leader {}", nodeInfo.getNodeId());
        // The flag is set before observers are told, so an observer calling isLeader() in
        // onLeadershipStart sees true.
        isLeader.set(true);
        for (ManagerObserver observer : observers) {
            observer.onLeadershipStart();
        }
        //Hold the leader latch open to maintain leadership until the node is stopped.
        leadershipLatch = new CountDownLatch(1);
        return leadershipLatch;
    }

    /**
     * See {@link ManagerNode#leadershipEnded()}.
     */
    @Override
    public void leadershipEnded() {
        // The flag is cleared before observers are told. Any later manageJobs() call does nothing.
        isLeader.set(false);
        log.info("Not a Leader {}", nodeInfo.getNodeId());
        for (ManagerObserver observer : observers) {
            observer.onLeadershipEnd();
        }
    }

    /**
     * See {@link ManagerNode#manageJobs()}.
     */
    @Override
    public void manageJobs() {
        // A node that is not leader reads no state, runs no scheduler and notifies no observer.
        if (isLeader.get()) {
            log.info("Managing jobs");

            //Gather current cluster state
            ClusterState clusterState = null;
            try {
                clusterState = clusterObserver.getState();
            } catch (Exception e) {
                //Stop execution here if we can't get current state
                log.error("Error gathering cluster state");
                // Wrapped because manageJobs() declares no checked exceptions. No operation has
                // run and no observer has been notified at this point.
                throw new RuntimeException("Error gathering cluster state", e);
            }

            //Ask scheduler for operations
            List<ClusterOperation> operations = scheduler.run(clusterState);

            //Execute the operation list
            for (ClusterOperation operation : operations) {
                //Notify observers of operation
                notifyObserversBeforeExcution(operation);

                //Execute the operation and remember any errors
                Optional<String> error = Optional.absent();
                // A failing operation does not stop the loop. Its error goes to observers and the
                // next operation still runs.
                try {
                    //Process the operation
                    operation.execute();
                } catch (Exception e) {
                    //Pull out the error message for the observers; an exception without one is
                    //described by its class
                    error = Optional.of(e.getMessage() != null ? e.getMessage() : e.toString());
                }

                //Notify observers of result including any errors
                notifyObserversAfterExcution(operation, error);
            }
        }
    }

    /**
     * Notifies all observers of a prepared cluster operation.
     *
     * @param operation Cluster operation to execute
     */
    private void notifyObserversBeforeExcution(ClusterOperation operation) {
        for (ManagerObserver observer : observers) {
            observer.beforeClusterOperation(operation);
        }
    }

    /**
     * Notifies all observers the results of a cluster operation.
     *
     * @param operation Cluster operation executed
     * @param error Any error result
     */
    private void notifyObserversAfterExcution(ClusterOperation operation, Optional<String> error) {
        for (ManagerObserver observer : observers) {
            observer.afterClusterOperation(operation, error);
        }
    }

    /**
     * See {@link ManagerNode#addObserver(ManagerObserver)}.
     *
     * @param observer Observer of this manager
     */
    @Override
    public void addObserver(ManagerObserver observer) {
        observers.add(observer);
    }

    /**
     * See {@link ManagerNode#removeObserver(ManagerObserver)}.
     *
     * @param observer Observer of this manager
     */
    @Override
    public void removeObserver(ManagerObserver observer) {
        observers.remove(observer);
    }

}
