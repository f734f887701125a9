package com.cysavel.river.cluster.v1.api;

/**
 * Receives each queued message as a string.
 */
public interface QueueListener {

    /**
     * Called when a new message arrives
     */
    void onMessage(String data);
}
