/*
 * Reads the app name and the optional connection settings from the command line, opens a Curator
 * connection through ClusterShell, then starts one container holding a manager service and a
 * worker service for that app. Both services describe the node with one NodeInfo keyed by the
 * container id. A shutdown hook stops the container before the connection. The main thread then
 * waits forever by joining itself.
 */
package com.cysavel.river.cluster.v2.service;

import com.cysavel.river.base.container.DefaultRiverContainer;
import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.cysavel.river.cluster.v2.curator.BaseClusterScheduler;
import com.cysavel.river.cluster.v2.curator.BaseManagerNode;
import com.cysavel.river.cluster.v2.curator.BaseOperationsFactory;
import com.cysavel.river.cluster.v2.curator.BaseWorkerNode;
import com.cysavel.river.cluster.v2.curator.ClusterManagerImpl;
import com.cysavel.river.cluster.v2.curator.ClusterObserverImpl;
import com.cysavel.river.cluster.v2.curator.ClusterWorkerImpl;
import com.cysavel.river.cluster.v2.curator.CuratorConnection;
import com.cysavel.river.cluster.v2.shell.ClusterShell;

import java.util.Arrays;
import java.util.List;

/**
 * Starts a v2 cluster node: a manager service and a worker service of one app in one container.
 * Several may run at once; one manager leads.
 */
public class RiverClusterApp {

    /**
     * Handed to the manager service as its scheduling interval in seconds.
     */
    static final int SCHEDULING_INTERVAL_SECONDS = 2;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: RiverClusterApp appName [connectString [pathPrefix [capability...]]]");
            System.exit(1);
        }
        String appName = args[0];
        // Missing arguments take defaults. For example, "app zk:2181" gives an empty path prefix
        // and no capabilities.
        String connectString = args.length > 1 ? args[1] : "localhost:2181";
        String pathPrefix = args.length > 2 ? args[2] : "";
        // For arguments "app h:2181 /p x y", the capabilities are x and y. subList is a view over
        // the argument array.
        List<String> capabilities = args.length > 3 ? Arrays.asList(args).subList(3, args.length) : List.of();

        CuratorConnection connection = ClusterShell.createConnection(connectString);
        DefaultRiverContainer container = new DefaultRiverContainer();
        start(container, connection, pathPrefix, appName, capabilities);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The container is shut down first, so services stop while the connection is still
            // open.
            container.shutdown();
            connection.stop();
        }));
        // Runs until killed.
        Thread.currentThread().join();
    }

    /**
     * Adds the manager and worker services, both named by the container id, and starts the
     * container.
     */
    public static void start(DefaultRiverContainer container, CuratorConnection connection, String pathPrefix,
            String appName, List<String> capabilities) {
        // Each container's id is random, so each running node gets its own identity, shared here
        // by the manager and the worker.
        NodeInfo nodeInfo = new NodeInfo(container.getId(), null);

        // The same ClusterManager backs both the manager node and the scheduler's operations
        // factory.
        ClusterManager clusterManager = new ClusterManagerImpl(connection, pathPrefix, appName);
        BaseManagerNode managerNode = new BaseManagerNode(clusterManager,
                new ClusterObserverImpl(connection, pathPrefix, appName), nodeInfo,
                new BaseClusterScheduler(new BaseOperationsFactory(clusterManager)));
        container.add(new RiverClusterManagerService("manager", clusterManager, managerNode, SCHEDULING_INTERVAL_SECONDS));

        ClusterWorker clusterWorker = new ClusterWorkerImpl(connection, pathPrefix, appName);
        container.add(new RiverClusterWorkerService("worker", clusterWorker,
                new BaseWorkerNode(clusterWorker, nodeInfo, capabilities)));

        // Services init and start in the order added, so the manager starts before the worker.
        container.start();
    }
}
