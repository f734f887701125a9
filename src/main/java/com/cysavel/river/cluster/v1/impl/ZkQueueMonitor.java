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
    private final ZkClient zC;
    private Map<String, QueueListener> listenerMap = new ConcurrentHashMap<String, QueueListener>();
    private Thread thread;
    /**
     * Whether a thread takes from the queue. The thread clears it as it ends, under the same lock
     * as subscribe, so a subscribe after that starts a new thread.
     */
    private boolean running;

    public ZkQueueMonitor(ZkClient zC, String queueDir) {
        this.zC = zC;
        this.queue = new ZkDistributedQueue(zC, queueDir, null);
        thread = new Thread(this);
    }

    @Override
    public void subscribe(String queueName, QueueListener listener) {
        // The thread starts on the first subscribe. A Thread cannot be started again once it has
        // ended, so a subscribe after it ended starts a new one.
        listenerMap.put(queueName, listener);
        synchronized (this) {
            if (!running) {
                running = true;
                if (thread.getState() != Thread.State.NEW) {
                    thread = new Thread(this);
                }
                thread.start();
            }
        }
    }

    @Override
    public void unsubscribe(String queueName, QueueListener listener) {
        // Listeners are keyed by queue name only, so a second subscribe under the same name
        // replaces the first.
        listenerMap.remove(queueName);
        if (listenerMap.isEmpty()) {
            synchronized (this) {
                thread.interrupt();
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks until an item is available. Every listener gets every message,
                // whatever queue name it subscribed under.
                String message = new String(queue.take());
                log.info("Received queue item");
                for (QueueListener listener : listenerMap.values()) {
                    listener.onMessage(message);
                }
            } catch (KeeperException e) {
                // A lost connection is waited out; any other error stops monitoring.
                if (!zC.recoverWatch(e)) {
                    log.error("Stopped monitoring the queue", e);
                    synchronized (this) {
                        running = false;
                    }
                    return;
                }
            } catch (InterruptedException e) {
                // Interrupted when the last listener unsubscribes; stop monitoring, unless a
                // listener has subscribed since.
                synchronized (this) {
                    if (listenerMap.isEmpty()) {
                        running = false;
                        return;
                    }
                }
            }
        }
    }
}
