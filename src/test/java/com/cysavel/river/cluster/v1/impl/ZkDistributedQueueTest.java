package com.cysavel.river.cluster.v1.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZkDistributedQueueTest {

    static TestingServer server;
    static ZkClient zC;

    @BeforeAll
    static void connect() throws Exception {
        server = new TestingServer();
        zC = RiverZkClustering.getClient(server.getConnectString(), 10000);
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
        assertNull(queue.poll());
        queue.offer("1".getBytes());
        queue.offer("2".getBytes());
        queue.offer("3".getBytes());
        assertArrayEquals("1".getBytes(), queue.peek());
        assertArrayEquals("1".getBytes(), queue.poll());
        assertArrayEquals("2".getBytes(), queue.remove());
        assertArrayEquals("3".getBytes(), queue.take());
        assertNull(queue.peek());
    }

    @Test
    void takeWaitsForAnOffer() throws Exception {
        ZkDistributedQueue queue = zC.createQueue("/waiting");
        CompletableFuture<byte[]> taken = CompletableFuture.supplyAsync(() -> {
            try {
                return queue.take();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(300);
        assertEquals(false, taken.isDone());
        queue.offer("late".getBytes());
        assertArrayEquals("late".getBytes(), taken.get(10, TimeUnit.SECONDS));
    }

    @Test
    void monitorHandsMessagesToItsListener() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        ZkQueueMonitor monitor = zC.monitorQueue("/monitored", "jobs", received::add);
        zC.createQueue("/monitored").offer("hello".getBytes());
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        monitor.unsubscribe("jobs", null);
    }
}
