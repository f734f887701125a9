/*
 * Sets a job's status through a ClusterWorker from shell arguments: element 1 is the job id and
 * element 2 the detail, stamped with the current time.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.JobStatus;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateJobStatusCommand implements Callable<String> {
	private final ClusterWorker worker;
	private List<String> argList;

	public UpdateJobStatusCommand(ClusterWorker worker, List<String> argList) {
		this.worker = worker;
		this.argList = argList;
	}

	@Override
	public String call() {
		if (this.argList.size() < 2) {
			return "No job id";
		}

		if (this.argList.size() < 3) {
			return "No new job status";
		}

		String jobId = this.argList.get(1);
		// Elements past index 2 are ignored, so a detail split over several arguments keeps only
		// its first.
		String statusDetail = this.argList.get(2);

		try {
			this.worker.updateStatus(jobId, new JobStatus(Instant.now(), statusDetail));
			return "Job status updated";
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}
}
