/*
 * Event carrying a group name and job details for a job to create; both are set only in the
 * constructor and then just read.
 */
package com.cysavel.river.cluster.v1.event;

import com.cysavel.river.base.BaseRiverEvent;

public class ClusteredJobCreateEvent extends BaseRiverEvent {

	private String group;
	private String details;
	public ClusteredJobCreateEvent(String group, String details) {
		this.group = group;
		this.details = details;
	}
	
	public String getGroup() {
		return this.group;
	}
	
	public String getDetails() {
		return this.details;
	}
}
