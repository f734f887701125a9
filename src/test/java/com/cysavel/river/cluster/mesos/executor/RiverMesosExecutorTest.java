/*
 * Tests RiverMesosExecutor against a JDK dynamic proxy used as the ExecutorDriver. The proxy
 * records every status update it is sent, and the tests assert on the sequence of states.
 */
package com.cysavel.river.cluster.mesos.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mesos.ExecutorDriver;
import org.apache.mesos.Protos;
import org.junit.jupiter.api.Test;

class RiverMesosExecutorTest {

	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty list.
	 */
	private final List<Protos.TaskStatus> updates = new ArrayList<>();
	/**
	 * Every driver method returns DRIVER_RUNNING. Only sendStatusUpdate calls are recorded.
	 */
	private final ExecutorDriver driver = (ExecutorDriver) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ExecutorDriver.class }, (proxy, method, args) -> {
				if (method.getName().equals("sendStatusUpdate")) {
					updates.add((Protos.TaskStatus) args[0]);
				}
				return Protos.Status.DRIVER_RUNNING;
			});
	private final Protos.TaskID taskId = Protos.TaskID.newBuilder().setValue("task-1").build();

	@Test
	void launchedTaskIsReportedRunningThenFinished() {
		Protos.TaskInfo task = Protos.TaskInfo.newBuilder().setName("t").setTaskId(taskId)
				.setSlaveId(Protos.SlaveID.newBuilder().setValue("agent-1")).build();
		new RiverMesosExecutor().launchTask(driver, task);
		assertEquals(List.of(Protos.TaskState.TASK_RUNNING, Protos.TaskState.TASK_FINISHED),
				updates.stream().map(Protos.TaskStatus::getState).toList());
		// Checks that the final update carries the launched task's id.
		assertEquals("task-1", updates.get(1).getTaskId().getValue());
	}

	@Test
	void killedTaskIsReportedKilled() {
		new RiverMesosExecutor().killTask(driver, taskId);
		assertEquals(List.of(Protos.TaskState.TASK_KILLED), updates.stream().map(Protos.TaskStatus::getState).toList());
	}
}
