/*
 * Holds one job's id, assigned worker id, arguments, status and operation histories, and
 * completion flag. The full constructor copies the lists into ImmutableLists. Equality and hash
 * code compare all six fields.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Defines information about a job within the cluster.
 */
public class JobInfo {

    private String jobId;
    /**
     * Worker id the job is assigned to; null means unassigned, which ClusterState's report prints
     * as NotAssigned.
     */
    private String assignment;
    private ImmutableList<String> args;
    /**
     * ClusterState treats the last entry as the job's current status.
     */
    private ImmutableList<JobStatus> statusHistory;
    private ImmutableList<OperationResult> operationHistory;
    private boolean done;

    /**
     * Leaves the id, assignment and all lists null, and done false.
     */
    public JobInfo() {

    }

    public JobInfo(String jobId, String assignment, List<String> args,
      List<JobStatus> statusHistory, List<OperationResult> operationHistory, boolean isDone) {
        this.jobId = jobId;
        this.assignment = assignment;
        // copyOf throws NullPointerException on a null list or element, so pass empty lists rather
        // than null.
        this.args = ImmutableList.copyOf(args);
        this.statusHistory = ImmutableList.copyOf(statusHistory);
        this.operationHistory = ImmutableList.copyOf(operationHistory);
        this.done = isDone;
    }

    public String getJobId() {
        return jobId;
    }

    public String getAssignment() {
        return assignment;
    }

    /**
     * When set by the full constructor this is the immutable copy, so add or set calls on it throw
     * UnsupportedOperationException.
     */
    public List<String> getArgs() {
        return args;
    }

    public ImmutableList<JobStatus> getStatusHistory() {
        return statusHistory;
    }

    public ImmutableList<OperationResult> getOperationHistory() {
        return operationHistory;
    }

    public boolean getDone() {
        return done;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("jobId", jobId)
                .add("assignment", assignment)
                .add("args", args)
                .add("statusHistory", statusHistory)
                .add("operationHistory", operationHistory)
                .add("isDone", done)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jobId, assignment, args, statusHistory,
          operationHistory, done);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof check and returns false.
        if (!(obj instanceof JobInfo)) {
            return false;
        }

        JobInfo that = (JobInfo) obj;

        return Objects.equal(jobId, that.jobId) &&
                Objects.equal(assignment, that.assignment) &&
                Objects.equal(args, that.args) &&
                Objects.equal(statusHistory, that.statusHistory) &&
                Objects.equal(operationHistory, that.operationHistory) &&
                Objects.equal(done, that.done);
    }
}
