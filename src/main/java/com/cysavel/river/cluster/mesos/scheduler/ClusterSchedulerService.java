/*
 * Service type that extends BaseRiverService and declares no members of its own.
 */
package com.cysavel.river.cluster.mesos.scheduler;

import com.cysavel.river.base.BaseRiverService;

public class ClusterSchedulerService extends BaseRiverService {
	
	
	
}
