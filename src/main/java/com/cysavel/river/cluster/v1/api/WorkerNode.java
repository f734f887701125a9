/*
 * Worker lifecycle, plus the callbacks that hand it new jobs, stop jobs or change a job's details.
 */
package com.cysavel.river.cluster.v1.api;

public interface WorkerNode {

    String getId();

    void start() throws Exception;

    void stop();

    void onNewJob(Job job);

    void onJobStop(String jobId);

    void onJobModify(String jobId, String details);
}
