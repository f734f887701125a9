/*
 * Event holding a submitted job's details and the value it returned, published on the submitting
 * node by runJob's listener and logged by ResultCollectorAgent.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.base.BaseRiverEvent;
import com.google.common.base.MoreObjects;

public class RiverIgniteJobResult extends BaseRiverEvent {

	private String jobDetails;
	private String result;

	public RiverIgniteJobResult(String jobDetails, String result) { 
		this.jobDetails = jobDetails;
		this.result = result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
				.add("jobDetails", jobDetails)
				.add("result", result)
				.toString();
	}
	
}
