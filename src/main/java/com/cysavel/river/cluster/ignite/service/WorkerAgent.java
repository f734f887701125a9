/*
 * Agent that logs each JobEvent published in its container, which happens on whichever node Ignite
 * picked to run a RiverIgniteJob.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.annotation.RiverInit;
import com.cysavel.river.core.service.RiverLoggingService;

@RiverAgentClass
public class WorkerAgent {
	
	@RiverInit private RiverContext riverContext;
	@RiverInit private RiverLoggingService log;
	
	@RiverEventHandler
	public void onJob(JobEvent jobEvent) {
		log.info("Received Job: {}", jobEvent);
	}
}
