package com.cysavel.river.cluster.v2.api;

/**
 * Interface for enqueueing work operations on Worker and awaiting for results.
 */
public interface ClusterClient {

    /**
     * Submits operation to execute on worker and returns the id of submitted operation.
     */
    String execute(String source, String operation) throws Exception;

    /**
     * Get result of submitted work.
     */
    OperationResult getResult(String operationId) throws Exception;

    /**
     * Cancel already submitted operation.
     */
    void cancelOperation(String source, String operationId) throws Exception;
}
