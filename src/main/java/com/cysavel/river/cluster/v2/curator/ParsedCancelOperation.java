/*
 * Package-private holder for a cancel request parsed into its OperationInfo and target job id;
 * execute always throws IllegalStateException, so only the getters are of use.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.OperationInfo;

class ParsedCancelOperation implements IntermediateOperation {
    private final OperationInfo operationInfo;
    private final String jobId;

    public ParsedCancelOperation(OperationInfo operationInfo, String jobId) {
        this.operationInfo = operationInfo;
        this.jobId = jobId;
    }

    @Override
	public void execute() throws Exception {
        throw new IllegalStateException();		
    }

    public String getJobId() {
        return jobId;
    }

    public OperationInfo getOperationInfo() {
        return operationInfo;
    }
}
