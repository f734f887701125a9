/*
 * Ties a cluster manager node into the River service lifecycle. init looks up the time service,
 * start makes this service an observer of the node, and onContainerStart registers the node with
 * the cluster manager. When the node gains leadership, a timer named "jobmanager" is set, and each
 * timer event makes a leader node manage jobs. Losing leadership cancels that timer. stop removes
 * the observer, unregisters the node and closes the manager, while cluster operations are only
 * logged before and after they run.
 */
package com.cysavel.river.cluster.v2.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.base.service.time.TimerEvent;
import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.ManagerNode;
import com.cysavel.river.cluster.v2.api.ManagerObserver;
import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.service.RiverTimeService;
import com.google.common.base.Optional;

/**
 * Service wrapper around cluster manager implementation
 */
public class RiverClusterManagerService extends BaseRiverService implements ManagerObserver {
    private final ClusterManager clusterManager;
    private final ManagerNode managerNode;
    private final int schedulingIntervalSeconds;

    // set from service registry
    private RiverTimeService timeService;

    public RiverClusterManagerService(String id, ClusterManager clusterManager, ManagerNode managerNode, int schedulingIntervalSeconds) {
        super(id);
        this.clusterManager = clusterManager;
        this.managerNode = managerNode;
        this.schedulingIntervalSeconds = schedulingIntervalSeconds;
    }

    @Override
    public void init(RiverContext riverContext) {
        super.init(riverContext);
        timeService = riverContext.getService(RiverTimeService.class);
    }

    @Override
    public void start() {
        super.start();
        managerNode.addObserver(this);
    }

    /**
     * A registration failure is logged and swallowed, so container startup goes on even if the
     * manager never registers.
     */
    public void onContainerStart() {
        try {
            clusterManager.registerManager(managerNode);
        } catch (Exception e) {
            log.error("Failed to register manager, ", e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        try {
            // If removeObserver throws, unregisterManager is skipped, but close below still runs
            // because it sits outside the try.
            managerNode.removeObserver(this);
            clusterManager.unregisterManager(managerNode);
        } catch (Exception e) {
            log.error("Error unregistering manager node", e);
        }
        clusterManager.close();
    }

    /**
     * The interval is turned into milliseconds, so 30 seconds gives 30000; the "jobmanager" name
     * must match the one cancelled in onLeadershipEnd.
     */
    @Override
    public void onLeadershipStart() {
        // schedule timer that will recompute all jobs in the system
        timeService.setTimer(this, schedulingIntervalSeconds * 1000, "jobmanager", null, true);
    }

    @Override
    public void onLeadershipEnd() {
        timeService.cancelTimer(this, "jobmanager");
    }

    @Override
    public void beforeClusterOperation(ClusterOperation operation) {
        log.info("Executing: {}", operation);
    }

    @Override
    public void afterClusterOperation(ClusterOperation operation, Optional<String> error) {
        // An absent error is logged as OK; a present one is logged with its message after "Error:
        // ".
        log.info("Execution Result: for {} is {} ", operation , error.isPresent() ? "Error: " + error.get() : "OK");
    }

    @RiverEventHandler
    public void onTimer(TimerEvent e) {
        // Non-leader nodes ignore the event, so only the current leader calls manageJobs.
        if (managerNode.isLeader()) {
            managerNode.manageJobs();
        }
    }
}
