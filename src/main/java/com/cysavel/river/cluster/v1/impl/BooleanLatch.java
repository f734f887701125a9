package com.cysavel.river.cluster.v1.impl;

import java.util.concurrent.CountDownLatch;

/**
 * A latch that, once signalled, releases every waiter and stays open.
 */
public class BooleanLatch {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void signal() {
        latch.countDown();
    }

    public boolean isSignalled() {
        return latch.getCount() == 0;
    }

    public void await() throws InterruptedException {
        latch.await();
    }
}
