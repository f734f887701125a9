/*
 * Exercises the v1 ZooKeeper client against one shared test server. It covers the distributed
 * queue's order and blocking take, the queue monitor and its recovery after a lost connection,
 * recoverWatch's handling of error kinds, the data watcher's stat, and two job lifecycle cases in
 * groups set up by ZkPaths.init. Each test uses its own path or group name, so they can share the
 * one client.
 */
package com.cysavel.river.cluster.v1.impl;

import static com.cysavel.river.cluster.v1.service.RiverZkAppTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.cluster.v1.api.Job;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZkClientTest {

    static TestingServer server;
    static ZkClient zC;

    @BeforeAll
    static void connect() throws Exception {
        server = new TestingServer();
        zC = RiverZkClustering.getClient(server.getConnectString(), 10000);
        // Polls every 50 ms until the session is up, because every test below needs a live
        // connection.
        while (!zC.isConnected()) {
            Thread.sleep(50);
        }
    }

    @AfterAll
    static void close() throws Exception {
        zC.close();
        server.close();
    }

    @Test
    void keepsOrder() throws Exception {
        ZkDistributedQueue queue = zC.createQueue("/order");
        // An empty queue gives null from poll instead of blocking.
        assertNull(queue.poll());
        queue.offer("1".getBytes());
        queue.offer("2".getBytes());
        queue.offer("3".getBytes());
        // peek leaves the head in place, while poll, remove and take each remove it, so the three
        // values come out in offer order.
        assertArrayEquals("1".getBytes(), queue.peek());
        assertArrayEquals("1".getBytes(), queue.poll());
        assertArrayEquals("2".getBytes(), queue.remove());
        assertArrayEquals("3".getBytes(), queue.take());
        assertNull(queue.peek());
    }

    @Test
    void takeWaitsForAnOffer() throws Exception {
        ZkDistributedQueue queue = zC.createQueue("/waiting");
        // take runs on another thread so this thread can check that it is still blocked.
        CompletableFuture<byte[]> taken = CompletableFuture.supplyAsync(() -> {
            try {
                return queue.take();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // 300 ms gives the async take time to start waiting; the future not being done shows that
        // take blocks on an empty queue.
        Thread.sleep(300);
        assertEquals(false, taken.isDone());
        queue.offer("late".getBytes());
        assertArrayEquals("late".getBytes(), taken.get(10, TimeUnit.SECONDS));
    }

    @Test
    void monitorHandsMessagesToItsListener() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        // The listener gets each message's bytes as a String.
        ZkQueueMonitor monitor = zC.monitorQueue("/monitored", "jobs", received::add);
        zC.createQueue("/monitored").offer("hello".getBytes());
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        monitor.unsubscribe("jobs", null);

        // a listener that subscribes after the last one left gets messages again
        monitor.subscribe("jobs", received::add);
        zC.createQueue("/monitored").offer("again".getBytes());
        assertEquals("again", received.poll(10, TimeUnit.SECONDS));
        monitor.unsubscribe("jobs", null);
    }

    @Test
    void monitorGoesOnAfterALostConnection() throws Exception {
        // A private server lets this test stop and restart ZooKeeper without cutting off the
        // shared client.
        try (TestingServer own = new TestingServer()) {
            ZkClient client = RiverZkClustering.getClient(own.getConnectString(), 10000);
            waitFor("connected", client::isConnected);
            BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
            ZkQueueMonitor monitor = client.monitorQueue("/recovered", "jobs", received::add);
            // Lets the monitor's take start waiting before the server goes away.
            Thread.sleep(300);

            own.stop();
            // the waiting take fails once the client's next attempt to connect does
            Thread.sleep(3000);
            own.restart();
            waitFor("connected again", client::isConnected);
            client.createQueue("/recovered").offer("after".getBytes());
            // A message offered after the restart still arrives, so the monitor started a new take
            // after the failed one.
            assertEquals("after", received.poll(10, TimeUnit.SECONDS));
            monitor.unsubscribe("jobs", null);
            client.close();
        }
    }

    @Test
    void onlyALostConnectionIsWaitedFor() throws Exception {
        // A node-exists error is not waited on: recoverWatch gives false at once, and the 5 second
        // limit fails the test if it blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertFalse(zC.recoverWatch(new KeeperException.NodeExistsException())));

        // a watcher stopped while it waits keeps its interrupt, so it ends
        AtomicBoolean interrupted = new AtomicBoolean();
        Thread waiting = new Thread(() -> {
            zC.recoverWatch(new KeeperException.ConnectionLossException());
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        waiting.start();
        // Gives the thread time to enter recoverWatch's wait on the connection-loss error.
        Thread.sleep(300);
        waiting.interrupt();
        waiting.join(5000);
        // The flag is read after recoverWatch returned, so true means the interrupt stayed set on
        // the thread.
        assertTrue(interrupted.get());
    }

    @Test
    void dataWatcherHoldsTheStatOfTheLatestData() throws Exception {
        zC.createPermanent("/stat", "0".getBytes());
        BlockingQueue<String> seen = new ArrayBlockingQueue<>(10);
        ZkDataWatcher watcher = zC.watchData("/stat", new ChangeListener() {
            @Override
            public void onDataChange(String path, byte[] newData) {
                seen.add(new String(newData));
            }
        });
        // Registering the watcher delivers the current data "0" before any change.
        assertEquals("0", seen.poll(10, TimeUnit.SECONDS));
        zC.setData("/stat", "1".getBytes());
        assertEquals("1", seen.poll(10, TimeUnit.SECONDS));
        // One setData from the created version 0 gives version 1, and the watcher's stat holds it.
        assertEquals(1, watcher.getStat().getVersion());
        zC.stopWatcher(watcher);
    }

    @Test
    void jobAcceptedWithoutAWorkerLoadsAsRunning() throws Exception {
        // Sets up the group's paths with the current protocol version, so getGroup can load it.
        ZkPaths.init(zC, "unnamed", ZkAppGroup.PROTOCOL_VERSION);
        ZkAppGroup group = zC.getGroup("unnamed");
        Job job = group.getJob("j1", null, "run");
        job.submit();
        job.accept();
        // Submitting and then accepting with no worker named still loads the job as RUNNING.
        assertEquals(Job.JobStatus.RUNNING, group.loadJob("j1").getStatus());
    }

    @Test
    void leaderStopsWatchingAJobItRejects() throws Exception {
        ZkPaths.init(zC, "idle", ZkAppGroup.PROTOCOL_VERSION);
        // A manager in a group with no workers, which becomes leader as the only manager.
        ZkManagerNode manager = new ZkManagerNode(zC, "m1", "idle");
        manager.start();
        waitFor("leader", manager::isLeader);
        ZkAppGroup group = zC.getGroup("idle");
        group.submitJob("j1", "run");
        waitFor("rejected for want of workers", () -> {
            try {
                return group.loadJob("j1").getStatus() == Job.JobStatus.REJECTED;
            } catch (Exception e) {
                return false;
            }
        });
        // Once the job is REJECTED, the manager must hold no status watcher for it.
        waitFor("no status watcher left", manager.jobStatusWatchers::isEmpty);
        manager.stop();
    }
}
