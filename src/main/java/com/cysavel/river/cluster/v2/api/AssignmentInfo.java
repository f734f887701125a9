/*
 * Value object recording that a job was assigned to a worker at a given instant. Equality and hash
 * code cover all three fields, so two records for the same job and worker at different times are
 * distinct.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.time.Instant;

public class AssignmentInfo {

    private String jobId;
    private String workerId;
    private Instant assignmentTime;

    /**
     * Leaves every field null, so the getters return null.
     */
    public AssignmentInfo() {

    }

    public AssignmentInfo(String jobId, String workerId, Instant assignmentTime) {
        this.jobId = jobId;
        this.workerId = workerId;
        this.assignmentTime = assignmentTime;
    }

    public String getJobId() {
        return jobId;
    }

    public String getWorkerId() {
        return workerId;
    }

    public Instant getAssignmentTime() {
        return assignmentTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("jobId", jobId)
                .add("workerId", workerId)
                .add("assignmentTime", assignmentTime)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(jobId, workerId, assignmentTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }else if (obj instanceof AssignmentInfo) {
            AssignmentInfo that = (AssignmentInfo) obj;
            // Objects.equal treats two nulls as equal, so two instances built with the no-arg
            // constructor are equal to each other.
            return Objects.equal(jobId, that.jobId) && Objects.equal(workerId, that.workerId) &&
                    Objects.equal(assignmentTime, that.assignmentTime);
        }
        return false;
    }
}
