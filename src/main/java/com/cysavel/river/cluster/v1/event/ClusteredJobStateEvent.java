/*
 * Event reporting that a job is starting, being modified or stopping. Each of the three
 * constructors fills a different set of fields, and the getters for unset fields return null. One
 * built from a Job has no job id, and one built from an id has no Job, so consumers must check
 * which form they received.
 */
package com.cysavel.river.cluster.v1.event;

import com.cysavel.river.base.BaseRiverEvent;
import com.cysavel.river.cluster.v1.api.Job;

public class ClusteredJobStateEvent extends BaseRiverEvent {

	public static enum JobEventType {START, MODIFY, STOP};
	
	private JobEventType type;
	private Job job;
	private String jobId;
	private String details;
	
	public ClusteredJobStateEvent(JobEventType type, Job job) {
		this.type = type;
		this.job = job;		
	}
	
	public ClusteredJobStateEvent(JobEventType type, String jobId) {
		this.type = type;
		this.jobId = jobId;
	}
	
	public ClusteredJobStateEvent(JobEventType type, String jobId, String details) {
		this.type = type;
		this.jobId = jobId;
		this.details = details;
	}
	
	public Job getJob() {
		return job;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	public JobEventType getType() {
		return type;
	}
	
	public String getDetails() {
		return details;
	}
	
}
