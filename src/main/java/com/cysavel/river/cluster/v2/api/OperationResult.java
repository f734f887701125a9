/*
 * Value object for the outcome of one user operation. It holds the originating OperationInfo, the
 * related JobInfo, a result string and its own timestamp. Equality and hashing cover all four
 * fields. BaseClusterScheduler hands instances to an archive predicate to decide which ones to
 * archive.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.time.Instant;

public class OperationResult
{
    /**
     * Time of this result, kept separately from the timestamp inside operationInfo.
     */
    private Instant       timestamp;
    private OperationInfo operationInfo;
    private String        result;
    private JobInfo       jobInfo;

    public OperationResult()
    {
    }

    /**
     * Takes jobInfo before result, which is not the order the fields are declared in; swapping the
     * two arguments would not compile only because their types differ.
     */
    public OperationResult(Instant timestamp, OperationInfo operationInfo, JobInfo jobInfo, String result)
    {
        this.timestamp = timestamp;
        this.operationInfo = operationInfo;
        this.jobInfo = jobInfo;
        this.result = result;
    }

    public Instant getTimestamp()
    {
        return timestamp;
    }

    public OperationInfo getOperationInfo()
    {
        return operationInfo;
    }

    public JobInfo getJobInfo()
    {
        return jobInfo;
    }

    public String getResult()
    {
        return result;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(getClass())
                .add("timestamp", timestamp)
                .add("operationInfo", operationInfo)
                .add("jobInfo", jobInfo)
                .add("result", result)
                .toString();
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(timestamp, operationInfo, jobInfo, result);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Returns false for null or for any non-OperationResult; the nested OperationInfo and
        // JobInfo are compared through their own equals.
        if (!(obj instanceof OperationResult))
            return false;
        OperationResult that = (OperationResult)obj;
        return Objects.equal(this.timestamp, that.timestamp) &&
                Objects.equal(this.operationInfo, that.operationInfo) &&
                Objects.equal(this.jobInfo, that.jobInfo) &&
                Objects.equal(this.result, that.result);
    }
}
