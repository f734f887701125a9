/*
 * Wraps a worker node as a River service. onContainerStart registers the node with the cluster
 * worker and stop unregisters it, and each logs failures instead of passing them on. start adds
 * nothing beyond the base start, so the node is not registered until onContainerStart is called.
 */
package com.cysavel.river.cluster.v2.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.WorkerNode;

/**
 * Service wrapper around cluster worker implementation
 */
public class RiverClusterWorkerService extends BaseRiverService {
    private final WorkerNode workerNode;
    private final ClusterWorker clusterWorker;

    public RiverClusterWorkerService(String id, ClusterWorker clusterWorker, WorkerNode workerNode) {
        super(id);
        this.clusterWorker = clusterWorker;
        this.workerNode = workerNode;
    }

    @Override
    public void start() {
        super.start();
    }

    public void onContainerStart() {
        try {
            clusterWorker.registerWorker(workerNode);
        } catch (Exception e) {
            log.error("Failed to register worker, ", e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        try {
            // Runs after the base stop; a failure here is only logged, and stop still returns
            // normally.
            clusterWorker.unregisterWorker(workerNode);
        } catch (Exception e) {
            log.error("Error unregistering worker node", e);
        }
    }
}
