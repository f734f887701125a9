package com.cysavel.river.cluster.v2.api;

/**
 * An interface that ensures the connection is created and connected
 * to the cluster.
 */
public interface ClusterConnection<T> {
    /**
     * Returns the underlying client of type T.
     */
    T getConnection();

    /**
     * Starting may fail; callers should not use getConnection until it returns.
     */
    void start() throws Exception;

    void stop();
}
