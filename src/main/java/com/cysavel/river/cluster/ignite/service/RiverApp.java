/*
 * Starts one node: a container holding the Ignite clustering service in the "worker" role plus a
 * worker agent and a result collector, with peers found by multicast. With "generate" as the first
 * argument the node also submits ten jobs, so it can act as the submitter for other nodes started
 * without it.
 */
package com.cysavel.river.cluster.ignite.service;

import com.cysavel.river.base.container.DefaultRiverContainer;

import java.util.Optional;

public class RiverApp {

	public static void main(String[] args) throws InterruptedException {
		DefaultRiverContainer container = new DefaultRiverContainer();
		
		Optional<String> peerAddresses = Optional.empty();
		Optional<String> multicastGroup = Optional.of("228.10.10.57");
		
		RiverIgniteClusteringService igniteService = new RiverIgniteClusteringService(peerAddresses, multicastGroup, "worker");
		
		container.add(igniteService);
		container.add(new WorkerAgent());
		container.add(new ResultCollectorAgent());
		container.start();
		
		// Gives discovery and the container time to settle before the first job goes out.
		Thread.sleep(2000L);
		if (args.length > 0 && "generate".equals(args[0])) {
			for (int i = 0; i < 10; i++) {
				// For example, the fourth job becomes "Job-<container id>-3", so results from
				// several submitters stay distinguishable.
				igniteService.runJob(String.format("Job-%s-%d", container.getId(), i));
				Thread.sleep(100L);
			}
		}
		
		// Keeps the node alive long enough for jobs, each sleeping 30 seconds, to finish and
		// report back.
		Thread.sleep(500000L);
		
		container.shutdown();
	}
}
