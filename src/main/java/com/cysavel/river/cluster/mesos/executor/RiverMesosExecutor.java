/*
 * Answers Mesos executor callbacks. Only launchTask and killTask act, and each sends task status
 * updates through the driver. The other callbacks only log. launchTask does no work between its
 * two updates, so a launched task is reported running and then finished at once, on the callback's
 * thread.
 */
package com.cysavel.river.cluster.mesos.executor;

import org.apache.mesos.Executor;
import org.apache.mesos.ExecutorDriver;
import org.apache.mesos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mesos executor: a launched task is reported running, then finished; a killed one, killed.
 */
public class RiverMesosExecutor implements Executor {

	private static final Logger log = LoggerFactory.getLogger(RiverMesosExecutor.class);

	@Override
	public void registered(ExecutorDriver driver, Protos.ExecutorInfo executorInfo,
			Protos.FrameworkInfo frameworkInfo, Protos.SlaveInfo slaveInfo) {
		log.info("Registered executor {} on {}", executorInfo.getExecutorId().getValue(), slaveInfo.getHostname());
	}

	@Override
	public void reregistered(ExecutorDriver driver, Protos.SlaveInfo slaveInfo) {
		log.info("Re-registered on {}", slaveInfo.getHostname());
	}

	@Override
	public void disconnected(ExecutorDriver driver) {
		log.info("Disconnected");
	}

	@Override
	public void launchTask(ExecutorDriver driver, Protos.TaskInfo task) {
		log.info("Launching task {}", task.getTaskId().getValue());
		// RUNNING must be sent before FINISHED. The test checks exactly this order.
		sendStatus(driver, task.getTaskId(), Protos.TaskState.TASK_RUNNING);
		sendStatus(driver, task.getTaskId(), Protos.TaskState.TASK_FINISHED);
	}

	@Override
	public void killTask(ExecutorDriver driver, Protos.TaskID taskId) {
		log.info("Killing task {}", taskId.getValue());
		// Only one update is sent, so the task goes straight to killed with no further state.
		sendStatus(driver, taskId, Protos.TaskState.TASK_KILLED);
	}

	@Override
	public void frameworkMessage(ExecutorDriver driver, byte[] data) {
		log.info("Framework message of {} bytes", data.length);
	}

	@Override
	public void shutdown(ExecutorDriver driver) {
		log.info("Shutting down");
	}

	@Override
	public void error(ExecutorDriver driver, String message) {
		log.error("Error: {}", message);
	}

	/**
	 * The status carries only the task id and the state. The driver's returned status from
	 * sendStatusUpdate is not checked.
	 */
	private void sendStatus(ExecutorDriver driver, Protos.TaskID taskId, Protos.TaskState state) {
		driver.sendStatusUpdate(Protos.TaskStatus.newBuilder().setTaskId(taskId).setState(state).build());
	}
}
