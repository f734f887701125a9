/*
 * Operations on one named group: registering and removing managers, the leader and workers, and
 * building, submitting or loading the group's jobs.
 */
package com.cysavel.river.cluster.v1.api;

import java.util.Properties;

public interface AppGroup {

    String getName();

    void announceManager(String id) throws Exception;

    void removeManager(String id) throws Exception;

    void announceLeader(String id) throws Exception;

    void announceWorker(String nodeName, Properties nodeProps) throws Exception;

    void removeWorker(String nodeName) throws Exception;

    /**
     * Unlike submitJob and loadJob, this declares no checked exception.
     */
    Job getJob(String jobId, String workerId, String details);

    Job submitJob(String jobId, String details) throws Exception;

    Job loadJob(String jobId) throws Exception;

}
