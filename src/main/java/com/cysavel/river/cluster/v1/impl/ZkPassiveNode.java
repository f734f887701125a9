/*
 * A manager node that only observes. It starts the inherited watchers for managers, workers and
 * the job queue, and it mirrors queued jobs into the jobs map. It makes no assignments:
 * reassignJob and assign do nothing, and getLeastLoadedNode returns null.
 */
package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.Job;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkPassiveNode extends ZkManagerNode {

    private static final Logger log = LoggerFactory.getLogger(ZkPassiveNode.class);

    public ZkPassiveNode(ZkClient zC, String managerId, String groupName) {
        super(zC, managerId, groupName);
    }

    @Override
    public void start() throws Exception {
        log.info("Starting passive node. ID: {}, Group: {}", managerId, groupName);
        startManagerListWatcher();
        startWorkerNodeWatcher();
        startJobQueueWatcher();
        // The node is marked running only after all three watchers have started, so a failure in
        // any of them leaves it not running.
        isRunning.set(true);
        log.info("Passive node started. ID: {}, Group: {} ", managerId, groupName);
    }

    public ArrayList<String> getManagers() {
        // Returns a new list, so callers can't change the managers collection through it.
        return Lists.newArrayList(managers);
    }

    @Override
    protected void onNewJob(String jobId) {
        try {
            // A job that fails to load is logged and left out of the map.
            jobs.put(jobId, group.loadJob(jobId));
        } catch (Exception e) {
            log.error("Failed to load job", e);
        }
    }

    @Override
    protected void onJobDelete(String jobId) {
        jobs.remove(jobId);
    }

    @Override
    protected void reassignJob(String workerId, Job job) {

    }

    @Override
    protected void assign(String workerId, String jobId) {
        // Nothing to do
    }

    @Override
    protected String getLeastLoadedNode() {
        return null;
    }
}
