/*
 * Manager in a group that can be started and stopped and is told as workers join and leave. It can
 * take or resign leadership, and it exposes the known workers, its peer managers and a map of
 * jobs.
 */
package com.cysavel.river.cluster.v1.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ManagerNode extends Node, DynamicLeaderNode {

    void start() throws Exception;

    void stop();

    void onWorkerAdd(String workerId);

    void onWorkerRemove(String workerId);

    @Override
    void becomeLeader();

    @Override
    void resignLeadership();

    boolean isLeader();

    Set<String> getWorkers();

    List<String> getPeers();

    Map<String, Job> getJobs();

}
