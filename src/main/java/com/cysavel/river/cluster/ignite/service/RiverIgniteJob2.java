package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.core.RiverContext;

import java.io.Serializable;

import org.apache.ignite.Ignite;
import org.apache.ignite.compute.ComputeJobContext;
import org.apache.ignite.compute.ComputeTaskSession;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.JobContextResource;
import org.apache.ignite.resources.TaskSessionResource;

/**
 * Serialized to the executing node, where Ignite injects the instance, session and job context
 * before call runs.
 */
public class RiverIgniteJob2 implements IgniteCallable<String>, Serializable {
	private static final long serialVersionUID = 1L;
	
	@IgniteInstanceResource
	private Ignite ignite;
    @TaskSessionResource
    private ComputeTaskSession taskSession;
    @JobContextResource
    private ComputeJobContext jobContext;

	private final String jobDetails;

	public RiverIgniteJob2(String jobDetails) {
		this.jobDetails = jobDetails;
	}
	
	@Override
	public String call() throws Exception {
		// Blocks until the local clustering service has stored its context.
		RiverContext riverContext = getRiverContext();

		JobEvent jobEvent = new JobEvent(jobDetails, taskSession, jobContext);
		riverContext.getContainer().publish(jobEvent);
		
		// Keeps the job busy on the worker node for a while
		Thread.sleep(30000L);
		
		// The submitting node publishes this value as the job's result.
		return "OK";
	}
	
	private RiverContext getRiverContext() throws InterruptedException {
		// Polls once a second with no timeout; only interruption ends the wait.
		while (true) {
			RiverContext riverContext = (RiverContext)ignite.cluster().nodeLocalMap().get(RiverIgniteClusteringService.RIVER_CONTEXT_KEY);
			if (riverContext == null) {
				Thread.sleep(1000L);
			} else {
				return riverContext;
			}
		}
	}	
	
}
