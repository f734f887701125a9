package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.base.container.DefaultRiverContainer;
import com.cysavel.river.cluster.v1.event.ClusteredJobCreateEvent;
import com.cysavel.river.cluster.v1.impl.RiverZkClustering;
import com.cysavel.river.cluster.v1.impl.ZkAppGroup;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkPaths;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Starts a v1 cluster node: a worker and a dispatcher of one group in one container and an
 * observer of the group in a second container, so that its passive node has an id of its own. Each
 * service is registered as a bean with the platform MBean server.
 */
public class RiverZkApp {

    private static final int SESSION_TIMEOUT_MS = 10000;
    private static final long CONNECT_WAIT_MS = 30000;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: RiverZkApp connectString group [jobDetails...]");
            System.exit(1);
        }
        ZkClient zC = RiverZkClustering.getClient(args[0], SESSION_TIMEOUT_MS);
        DefaultRiverContainer container = new DefaultRiverContainer();
        DefaultRiverContainer observerContainer = new DefaultRiverContainer();
        start(container, observerContainer, zC, args[1], Arrays.asList(args).subList(2, args.length));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            observerContainer.shutdown();
            container.shutdown();
            zC.close();
        }));
        // Runs until killed.
        Thread.currentThread().join();
    }

    /**
     * Creates the group's nodes, starts the worker and the dispatcher in the container and then the
     * observer in its own container, registers their beans and publishes one job-create event for
     * each of the job details.
     */
    public static void start(DefaultRiverContainer container, DefaultRiverContainer observerContainer, ZkClient zC,
            String group, List<String> jobDetails) throws Exception {
        long deadline = System.currentTimeMillis() + CONNECT_WAIT_MS;
        while (!zC.isConnected()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Not connected to ZooKeeper");
            }
            Thread.sleep(100);
        }
        ZkPaths.init(zC, group, ZkAppGroup.PROTOCOL_VERSION);

        // The worker comes first, so that a job published at start finds it.
        RiverClusteredWorkerService worker = new RiverClusteredWorkerService("worker", zC, group);
        RiverClusteredDispatcherService dispatcher = new RiverClusteredDispatcherService("dispatcher", zC, group);
        RiverClusterObserverService observer = new RiverClusterObserverService("observer", zC, group);
        container.add(worker);
        container.add(dispatcher);
        container.start();
        observerContainer.add(observer);
        observerContainer.start();

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        for (BaseRiverService service : List.of(worker, dispatcher, observer)) {
            String containerId = service == observer ? observerContainer.getId() : container.getId();
            mBeanServer.registerMBean(service, new ObjectName(String.format(
                    "com.cysavel.river.cluster.v1:type=%s,group=%s,container=%s", service.getId(), group, containerId)));
        }

        for (String details : jobDetails) {
            container.publish(new ClusteredJobCreateEvent(group, details));
        }
    }
}
