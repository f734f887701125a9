/*
 * Value object for one user-submitted operation: an id, a timestamp, the command text and its
 * source. Equality and hashing cover all four fields. In this document BaseClusterScheduler reads
 * the command text as space-separated words and matches its first word as a prefix.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.time.Instant;

public class OperationInfo
{
    private Instant timestamp;
    /**
     * Command text such as "cancel <jobId>"; the scheduler splits it on single spaces and picks
     * the branch from its leading word.
     */
    private String  operation;
    private String  source;
    private String  operationId;

    /**
     * No-argument form leaves every field null.
     */
    public OperationInfo()
    {
    }

    /**
     * The parameter order (id, timestamp, operation, source) differs from the order in which the
     * fields are declared, so callers must follow this signature.
     */
    public OperationInfo(String operationId, Instant timestamp, String operation, String source)
    {
        this.operationId = operationId;
        this.timestamp = timestamp;
        this.operation = operation;
        this.source = source;
    }

    public String getOperationId() { return operationId; }

    public String getOperation()
    {
        return operation;
    }

    public String getSource()
    {
        return source;
    }

    public Instant getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(getClass())
                .add("operationId", operationId)
                .add("timestamp", timestamp)
                .add("operation", operation)
                .add("source", source)
                .toString();
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(operationId, timestamp, operation, source);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Returns false for null or for any non-OperationInfo; otherwise all four fields must
        // match, and null fields equal each other.
        if (!(obj instanceof OperationInfo))
            return false;
        OperationInfo that = (OperationInfo)obj;
        return Objects.equal(this.operationId, that.operationId) &&
                Objects.equal(this.timestamp, that.timestamp) &&
                Objects.equal(this.operation, that.operation) &&
                Objects.equal(this.source, that.source);
    }
}
