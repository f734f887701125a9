package com.cysavel.river.cluster.v2.api;

/**
 * Describes worker interface that will be used for reporting current state and job updates.
 */
public interface ClusterWorker {

    /**
     * Register a new worker in cluster.
     * @param worker worker that needs to be registered.
     */
    void registerWorker(WorkerNode worker) throws Exception;

    /**
     * Unregister an existing worker from cluster.
     * @param worker worker that needs to be unregistered.
     */
    void unregisterWorker(WorkerNode worker) throws Exception;

    /**
     * Update status for worker, will be used for reporting the condition of jobs.
     * @param jobId Job id to update status for
     * @param status Job status to update
     */
    void updateStatus(String jobId, JobStatus status) throws Exception;

    /**
     * Mark job as complete.
     * @param jobId Unique id of job that needs to be marked as complete.
     */
    void finish(String jobId) throws Exception;
}
