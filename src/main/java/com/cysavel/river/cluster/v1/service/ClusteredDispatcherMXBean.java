/*
 * Management interface for a clustered dispatcher: lifecycle control, node id and group,
 * leadership flag, and its view of workers, peers and jobs.
 */
package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.cluster.v1.api.Job;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ClusteredDispatcherMXBean {
    void start();
    void stop();
    String getNodeId();
    String getGroup();
    boolean isLeader();
    Set<String> getWorkers();
    List<String> getPeers();
    Map<String,Job> getJobs();
}
