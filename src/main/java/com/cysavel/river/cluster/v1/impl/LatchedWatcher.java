package com.cysavel.river.cluster.v1.impl;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * A one-shot watch: await blocks until the watch fires or cancel is called.
 */
public class LatchedWatcher extends BooleanLatch implements Watcher {

    @Override
    public void process(WatchedEvent event) {
        signal();
    }

    public void cancel() {
        signal();
    }
}
