package com.cysavel.river.cluster.v1.impl;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * A one-shot watch: await blocks until the watch fires or cancel is called.
 */
public class LatchedWatcher implements Watcher {

    private final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public void process(WatchedEvent event) {
        latch.countDown();
    }

    public void await() throws InterruptedException {
        latch.await();
    }

    public void cancel() {
        latch.countDown();
    }
}
