/*
 * Deprecated registry that adds or removes a QueueListener for a given path.
 */
package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.QueueListener;

@Deprecated
public interface QueueMonitor {

    void subscribe(String path, QueueListener listener);

    void unsubscribe(String path, QueueListener listener);
}
