/*
 * Management interface for a clustered worker: start and stop controls, its node id and group, and
 * the jobs it holds.
 */
package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.cluster.v1.api.Job;

import java.util.Map;

public interface ClusteredWorkerMXBean {
    void start();
    void stop();
    String getNodeId();
    String getGroup();
    Map<String,Job> getJobs();
}
