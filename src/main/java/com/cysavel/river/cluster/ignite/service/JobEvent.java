/*
 * Event raised inside the container of whichever node ends up running a RiverIgniteJob, carrying
 * the job's details string plus the Ignite task session and job context injected into that job.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.base.BaseRiverEvent;
import com.google.common.base.MoreObjects;

import org.apache.ignite.compute.ComputeJobContext;
import org.apache.ignite.compute.ComputeTaskSession;

public class JobEvent extends BaseRiverEvent {

	private String jobDetails;
	private ComputeTaskSession taskSession;
	private ComputeJobContext jobContext; 

	public JobEvent(String jobDetails, ComputeTaskSession taskSession, ComputeJobContext jobContext) { 
		this.jobDetails = jobDetails; 
		this.taskSession = taskSession;
		this.jobContext = jobContext;
	}

	public String getJobDetails() { return jobDetails; }

	@Override
	public String toString() {
		// Prints only the session id and job id, so both Ignite objects must be non-null whenever
		// the event is logged.
		return MoreObjects.toStringHelper(getClass())
				.add("jobDetails", jobDetails)
				.add("taskSession", taskSession.getId())
				.add("jobContext", jobContext.getJobId())
				.toString();
	}

	
	
}
