/*
 * Runs two v1 nodes per test on one shared ZooKeeper test server, wiring each as RiverZkApp does,
 * and also supplies the Node, Probe and waitFor helpers that other tests import. Each Node owns
 * its client and two containers: one holds the worker and dispatcher services with a Probe, the
 * other holds the observer. The Probe queues every job state event published in its container, and
 * tests take them in order with a 20 second wait. Nodes are tracked per test and stopped after it,
 * while the server lives for the whole class.
 */
package com.cysavel.river.cluster.v1.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.base.container.DefaultRiverContainer;
import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.event.ClusteredJobCreateEvent;
import com.cysavel.river.cluster.v1.event.ClusteredJobStateEvent;
import com.cysavel.river.cluster.v1.event.ClusteredJobStateEvent.JobEventType;
import com.cysavel.river.cluster.v1.impl.ChangeListener;
import com.cysavel.river.cluster.v1.impl.RiverZkClustering;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.annotation.RiverInit;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two nodes, each wired as RiverZkApp wires it, on one group of a test ZooKeeper.
 */
public class RiverZkAppTest {

    /**
     * Gets the node's services from its container and records the job events published there.
     */
    @RiverAgentClass
    public static class Probe {
        @RiverInit public RiverClusteredWorkerService worker;
        @RiverInit public RiverClusteredDispatcherService dispatcher;
        /**
         * Unbounded, so events are never dropped while a test is not taking them.
         */
        public final BlockingQueue<ClusteredJobStateEvent> events = new LinkedBlockingQueue<>();

        @RiverEventHandler
        public void onJobState(ClusteredJobStateEvent event) {
            events.add(event);
        }

        public ClusteredJobStateEvent next() throws InterruptedException {
            // Gives null if no event arrives within 20 seconds.
            return events.poll(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Gets the observer from the container of its own.
     */
    @RiverAgentClass
    public static class ObserverProbe {
        @RiverInit public RiverClusterObserverService observer;
    }

    /**
     * One cluster node: its client, a container for the worker and dispatcher, and a separate
     * container for the observer.
     */
    public static class Node {
        public final ZkClient zC;
        public final DefaultRiverContainer container = new DefaultRiverContainer();
        public final DefaultRiverContainer observerContainer = new DefaultRiverContainer();
        public final Probe probe = new Probe();
        public final ObserverProbe observerProbe = new ObserverProbe();

        public Node(TestingServer server, String group, String... jobDetails) throws Exception {
            zC = RiverZkClustering.getClient(server.getConnectString(), 10000);
            container.add(probe);
            observerContainer.add(observerProbe);
            // The job details are passed to RiverZkApp.start; a detail given here shows up in a
            // START event on whichever node runs it.
            RiverZkApp.start(container, observerContainer, zC, group, List.of(jobDetails));
        }

        /**
         * Reads a JMX attribute from the platform MBean server. The name is built from the bean
         * type, the dispatcher's group and the given container's id, so the same type can be read
         * from either container.
         */
        public Object bean(String type, DefaultRiverContainer beanContainer, String attribute) throws Exception {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(String.format(
                    "com.cysavel.river.cluster.v1:type=%s,group=%s,container=%s", type,
                    probe.dispatcher.getGroup(), beanContainer.getId())), attribute);
        }
    }

    static TestingServer server;
    /**
     * JUnit creates a fresh instance per test, so this list holds only the current test's nodes.
     */
    final List<Node> nodes = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @AfterEach
    void stopNodes() {
        // Each node's observer container is shut down first, then its main container, then its
        // client.
        for (Node node : nodes) {
            node.observerContainer.shutdown();
            node.container.shutdown();
            node.zC.close();
        }
    }

    Node node(String group, String... jobDetails) throws Exception {
        Node node = new Node(server, group, jobDetails);
        nodes.add(node);
        return node;
    }

    /**
     * Checks the condition up to 200 times, 100 ms apart, about 20 seconds in all, then asserts it
     * once more so a failure names what was awaited. A condition that turns true on the third
     * check returns after about 200 ms.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * The node whose container got the first job event.
     */
    static Node firstToHear(Node a, Node b) throws InterruptedException {
        waitFor("a job event", () -> !a.probe.events.isEmpty() || !b.probe.events.isEmpty());
        // If both nodes have events, a is returned.
        return a.probe.events.isEmpty() ? b : a;
    }

    @Test
    void jobRunsOnAWorkerThatIsToldOfItsChangesAndItsEnd() throws Exception {
        Node a = node("jobs");
        // Only b is given a job, yet either node's worker may end up running it.
        Node b = node("jobs", "copy /in /out");
        Node runner = firstToHear(a, b);
        ClusteredJobStateEvent start = runner.probe.next();
        assertEquals(JobEventType.START, start.getType());
        assertEquals("copy /in /out", start.getJob().getDetails());
        String jobId = start.getJob().getId();
        String worker = runner.probe.worker.getNodeId();

        Job job = a.zC.getGroup("jobs").loadJob(jobId);
        // refreshStatus rereads the job before isRunning is checked, since the loaded Job does not
        // update itself.
        waitFor("job running", () -> {
            job.refreshStatus();
            return job.isRunning();
        });
        // The stored worker id is matched by suffix with the runner's node id.
        assertTrue(job.getWorkerId().endsWith(worker));
        waitFor("observer lists the job", () -> a.observerProbe.observer.getJobs().containsKey(jobId));
        TabularData jobs = (TabularData) runner.bean("worker", runner.container, "Jobs");
        // TabularData keys are lists of index values, so one job gives a single key list holding
        // its id.
        assertEquals(List.of(List.of(jobId)), new ArrayList<>(jobs.keySet()));

        // A Job built with the same id and new details, then modified, sends MODIFY with those
        // details to the runner.
        a.zC.getGroup("jobs").getJob(jobId, null, "copy /in /elsewhere").modify();
        ClusteredJobStateEvent modify = runner.probe.next();
        assertEquals(JobEventType.MODIFY, modify.getType());
        assertEquals("copy /in /elsewhere", modify.getDetails());

        job.cancel();
        ClusteredJobStateEvent stop = runner.probe.next();
        assertEquals(JobEventType.STOP, stop.getType());
        assertEquals(jobId, stop.getJobId());
    }

    @Test
    void jobsOfAWorkerThatStopsMoveToAnotherWorker() throws Exception {
        Node a = node("moves");
        Node b = node("moves");
        // Both workers must be registered first, so a second worker exists for the job to move to.
        waitFor("both workers seen", () -> a.probe.dispatcher.getWorkers().size() + b.probe.dispatcher.getWorkers().size() == 2);
        // Publishing a create event in a's container submits the job, whichever node then runs it.
        a.container.publish(new ClusteredJobCreateEvent("moves", "index all"));
        Node first = firstToHear(a, b);
        Node second = first == a ? b : a;
        ClusteredJobStateEvent start = first.probe.next();
        // Stopping the running worker makes the same job id START on the other node.
        first.probe.worker.stop();
        ClusteredJobStateEvent moved = second.probe.next();
        assertEquals(JobEventType.START, moved.getType());
        assertEquals(start.getJob().getId(), moved.getJob().getId());
    }

    @Test
    void lowestManagerLeadsAndAnotherTakesOverWhenItStops() throws Exception {
        Node a = node("leaders");
        Node b = node("leaders");
        // Node ids are compared as strings, and the lower one is expected to lead.
        Node low = a.probe.dispatcher.getNodeId().compareTo(b.probe.dispatcher.getNodeId()) < 0 ? a : b;
        Node high = low == a ? b : a;
        waitFor("lowest leads", () -> low.probe.dispatcher.isLeader() && !high.probe.dispatcher.isLeader());
        // getPeers may be null before the observer's first read, so null is checked before size.
        waitFor("observers see both managers", () -> List.of(a, b).stream().allMatch(
                node -> node.observerProbe.observer.getPeers() != null && node.observerProbe.observer.getPeers().size() == 2));
        assertEquals(true, low.bean("dispatcher", low.container, "Leader"));
        // Each observer bean reads Leader as false, even on the node whose dispatcher leads.
        assertEquals(false, low.bean("observer", low.observerContainer, "Leader"));
        assertEquals(false, high.bean("observer", high.observerContainer, "Leader"));
        // Stopping the leading dispatcher gives up its lead to the other manager.
        low.probe.dispatcher.stop();
        waitFor("other takes over", () -> high.probe.dispatcher.isLeader());
    }

    @Test
    void sessionLossInOneClientLeavesTheWatchersOfAnother() throws Exception {
        ZkClient lost = RiverZkClustering.getClient(server.getConnectString(), 10000);
        ZkClient kept = RiverZkClustering.getClient(server.getConnectString(), 10000);
        waitFor("connected", () -> lost.isConnected() && kept.isConnected());
        kept.createPermanent("/watched", "0".getBytes());
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        kept.watchData("/watched", new ChangeListener() {
            @Override
            public void onDataChange(String path, byte[] newData) {
                seen.add(new String(newData));
            }
        }, false, true);
        Thread.sleep(300);

        // An Expired event is fed straight into the lost client's process, with no real session
        // change. A data change made through the other client must still reach that client's
        // watcher.
        lost.process(new WatchedEvent(EventType.None, KeeperState.Expired, null));
        kept.setData("/watched", "1".getBytes());
        assertEquals("1", seen.poll(10, TimeUnit.SECONDS));
        lost.close();
        kept.close();
    }
}
