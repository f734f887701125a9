/*
 * Shell command that marks a job finished through the cluster worker API. It takes the job id from
 * the second argument and checks the observer's current state that the job exists and is not
 * already done. Then it calls finish with the id, and results and exceptions come back as message
 * strings.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.JobInfo;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Forces finished state of a job
 */
public class ForceFinishJobCommand implements Callable<String> {
    private final ClusterWorker worker;
    private List<String> argList;
    private ClusterObserver observer;

    public ForceFinishJobCommand(ClusterWorker worker, ClusterObserver observer, List<String> argList) {
        this.worker = worker;
        this.observer = observer;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No job id";
        }

        final String jobId = argList.get(1);
        try {
            ClusterState state = observer.getState();

            // The state is a snapshot read once, and finish is given only the id, so the job may
            // change between this check and the call.
            JobInfo job = state.getJobMap().get(jobId);
            if (job == null) {
                return "Job not found: " + jobId;
            }

            // An already-done job is reported and left untouched, so the worker's finish is never
            // called for it.
            if (job.getDone()) {
                return "Job is already in DONE state";
            }

            worker.finish(jobId);
            return "Job marked finished";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
