package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.QueueListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One background thread takes items from the distributed queue and passes each one to every
 * subscribed listener.
 */
public class ZkQueueMonitor implements Runnable, QueueMonitor {

    static final Logger log = LoggerFactory.getLogger(ZkQueueMonitor.class);
    private ZkDistributedQueue queue;
    private Map<String, QueueListener> watcherMap = new ConcurrentHashMap<String, QueueListener>();
    private Thread thread;

    public ZkQueueMonitor(ZkClient zC, String queueDir) {
        this.queue = new ZkDistributedQueue(zC, queueDir, null);
        thread = new Thread(this);
    }

    @Override
    public void subscribe(String queueName, QueueListener listener) {
        // The thread starts on the first subscribe. A Thread cannot be started again once it has
        // ended.
        watcherMap.put(queueName, listener);
        synchronized (thread) {
            if (!thread.isAlive()) {
                thread.start();
            }
        }
    }

    @Override
    public void unsubscribe(String queueName, QueueListener listener) {
        // Listeners are keyed by queue name only, so a second subscribe under the same name
        // replaces the first.
        watcherMap.remove(queueName);
        if (watcherMap.isEmpty()) {
            synchronized (thread) {
                thread.interrupt();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take blocks until an item is available. Every listener gets every message,
                // whatever queue name it subscribed under.
                String message = new String(queue.take());
                log.info("Received queue item");
                for (QueueListener watcher : watcherMap.values()) {
                    watcher.onMessage(message);
                }
            }
        } catch (KeeperException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Interrupted when the last listener unsubscribes; stop monitoring.
        }
    }
}
