/*
 * Mesos executor driver built around a RiverMesosExecutor; it adds no behavior to the library
 * driver.
 */
package com.cysavel.river.cluster.mesos.executor;

import org.apache.mesos.MesosExecutorDriver;

public class RiverMesosExecutorDriver extends MesosExecutorDriver {

	
	public RiverMesosExecutorDriver(RiverMesosExecutor executor) {
		super(executor);
	}
	
	
	
}
