/*
 * Holds the parts of a parsed submit command: the operation record, its argument list, job class,
 * job size and preferred worker. It implements IntermediateOperation, but execute always throws,
 * so other code reads it only through its getters.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.OperationInfo;

import java.util.List;

/**
 * Job execution record created from 'submit' command
 */
public class ParsedSubmitOperation implements IntermediateOperation {
    private final OperationInfo operation;
    private final List<String> args;
    /**
     * Stored as the boxed Integer passed in, with no null check, so getJobSize can return null.
     */
    private final Integer jobSize;
    private final String jobClass;
    private final String preferredWorker;

    public ParsedSubmitOperation(OperationInfo operation, List<String> args, String jobClass, Integer jobSize, String preferredWorker) {
        this.operation = operation;
        this.args = args;
        this.jobClass = jobClass;
        this.jobSize = jobSize;
        this.preferredWorker = preferredWorker;
    }

    /**
     * Any call throws IllegalStateException, so a caller that runs every IntermediateOperation
     * must first filter this type out.
     */
    @Override
    public void execute() {
        // this operation only carries parsed submit data and is not meant to be executed
        throw new IllegalStateException();
    }

    public List<String> getArgs() {
        return args;
    }

    public OperationInfo getOperation() {
        return operation;
    }

    public String getJobClass() {
        return jobClass;
    }

    public Integer getJobSize() {
        return jobSize;
    }

    public String getPreferredWorker() {
        return preferredWorker;
    }
}
