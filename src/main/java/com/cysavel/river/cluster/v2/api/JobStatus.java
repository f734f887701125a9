/*
 * Pairs a timestamp with a free-text status detail for one entry in a job's status history.
 * Equality and hash code use both fields, and the no-arg constructor leaves both null.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.time.Instant;

public class JobStatus {

    private Instant timestamp;
    private String statusDetail;

    public JobStatus() {

    }

    public JobStatus(Instant timestamp, String statusDetail) {
        this.timestamp = timestamp;
        this.statusDetail = statusDetail;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * ClusterState's summary shows this text, cut to 40 characters, as a job's latest status.
     */
    public String getStatusDetail() {
        return statusDetail;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("timestamp", timestamp)
                .add("statusDetail", statusDetail)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(timestamp, statusDetail);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JobStatus)) {
            return false;
        }

        JobStatus that = (JobStatus) obj;

        return Objects.equal(timestamp, that.timestamp) &&
                Objects.equal(statusDetail, that.statusDetail);
    }
}
