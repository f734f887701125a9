/*
 * Holds a modification request's OperationInfo and raw argument array; execute always throws
 * IllegalStateException, so only the getters are of use.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.OperationInfo;

public class JobModificationOperation implements IntermediateOperation {
	private final OperationInfo operationInfo;
	private final String[] args;

	public JobModificationOperation(OperationInfo operationInfo, String[] args) {
		this.operationInfo = operationInfo;
		this.args = args;
	}

	@Override
	public void execute() throws Exception {
		throw new IllegalStateException();
	}

	public OperationInfo getOperationInfo() {
		return operationInfo;
	}

	/**
	 * Returns the stored array itself, so changes by a caller show through.
	 */
	public String[] getArgs() {
		return args;
	}
}
