/*
 * Package-private holder of a JobInfo to recover; execute always throws IllegalStateException,
 * leaving getJob as its use.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.JobInfo;

class JobRecoveryOperation implements IntermediateOperation {
	private final JobInfo job;
	
	public JobRecoveryOperation(JobInfo job) {
		this.job = job;
	}

	@Override
	public void execute() throws Exception {
		throw new IllegalStateException();
	}

	public JobInfo getJob() {
		return job;
	}
}
