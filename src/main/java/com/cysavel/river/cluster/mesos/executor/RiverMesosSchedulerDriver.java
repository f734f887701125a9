/*
 * Mesos scheduler driver that passes its scheduler, framework info and master string unchanged to
 * the library constructor and adds no behavior of its own.
 */
package com.cysavel.river.cluster.mesos.executor;

import org.apache.mesos.MesosSchedulerDriver;
import org.apache.mesos.Protos;
import org.apache.mesos.Scheduler;

public class RiverMesosSchedulerDriver extends MesosSchedulerDriver {

	
	public RiverMesosSchedulerDriver(Scheduler scheduler, Protos.FrameworkInfo framework, String master) {
		super(scheduler, framework, master);
	}
	
	
	
}
