/*
 * Shell command that archives a finished job. It reads the job id from the second argument and
 * looks the job up in the observer's current cluster state. It passes the job to the manager only
 * when the job exists and is marked done. Every outcome, including exceptions, comes back as a
 * message string instead of being thrown.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.JobInfo;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Puts job into archive
 */
public class ArchiveJobCommand implements Callable<String> {
    private ClusterManager manager;
    private List<String> argList;
    private ClusterObserver observer;

    public ArchiveJobCommand(ClusterManager manager, ClusterObserver observer, List<String> argList) {
        this.manager = manager;
        this.observer = observer;
        this.argList = argList;
    }

    @Override
    public String call() {
        // argList starts with the command word, so "archive-job" alone has size 1 and has no id.
        if (argList.size() < 2) {
            return "No job id";
        }

        try {
            ClusterState state = observer.getState();
            String jobId = argList.get(1);
            JobInfo jobInfo = state.getJobMap().get(jobId);
            if (jobInfo == null) {
                return "Job not found: " + jobId;
            }

            // An unfinished job is refused here, and the manager is never called for it.
            if (!jobInfo.getDone()) {
                return "Job is not done";
            }
            manager.archiveJob(jobInfo);
            return "Job archived";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
