/*
 * Agent that logs each RiverIgniteJobResult published in its container; those events arrive on the
 * node that submitted the job, once the job's future completes.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.annotation.RiverInit;
import com.cysavel.river.core.service.RiverLoggingService;

@RiverAgentClass
public class ResultCollectorAgent {
	
	@RiverInit private RiverContext riverContext;
	@RiverInit private RiverLoggingService log;
	
	/**
	 * Called with the result event published by the future listener registered in runJob.
	 */
	@RiverEventHandler
	public void onJob(RiverIgniteJobResult resultEvent) {
		log.info("Received result: {}", resultEvent);
	}
}
