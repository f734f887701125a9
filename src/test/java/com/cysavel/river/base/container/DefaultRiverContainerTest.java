/*
 * Checks the container's lifecycle order, its by-type filling of agent fields, its dispatch by
 * event type, and its repeating timers. Services append to one static list. Each test that asserts
 * on the list clears it first.
 */
package com.cysavel.river.base.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.base.BaseRiverEvent;
import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.base.service.time.TimerEvent;
import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverAgentClass;
import com.cysavel.river.core.annotation.RiverEventHandler;
import com.cysavel.river.core.annotation.RiverInit;
import com.cysavel.river.core.service.RiverLoggingService;
import com.cysavel.river.core.service.RiverTimeService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DefaultRiverContainerTest {

	/**
	 * The timer thread appends while the test thread reads, so a copy-on-write list avoids
	 * concurrent-modification errors.
	 */
	static final List<String> calls = new CopyOnWriteArrayList<>();

	static class Ping extends BaseRiverEvent {
	}

	static class Pong extends BaseRiverEvent {
	}

	static class RecordingService extends BaseRiverService {
		RecordingService(String id) {
			super(id);
		}

		@Override
		public void init(RiverContext context) {
			super.init(context);
			calls.add("init " + getId());
		}

		@Override
		public void start() {
			calls.add("start " + getId());
		}

		@Override
		public void stop() {
			calls.add("stop " + getId());
		}

		@Override
		public void onContainerStart() {
			calls.add("containerStart " + getId());
		}

		@RiverEventHandler
		public void onPing(Ping ping) {
			calls.add("ping " + getId());
		}

		@RiverEventHandler
		public void onTimer(TimerEvent timer) {
			// Records only the timer's name. The timer test counts "timer tick" entries.
			calls.add("timer " + timer.getName());
		}
	}

	@RiverAgentClass
	static class Agent {
		@RiverInit RiverContext context;
		@RiverInit RiverLoggingService log;
		/**
		 * Found by type through the added services, because neither built-in service is a
		 * RecordingService.
		 */
		@RiverInit RecordingService service;
	}

	@Test
	void startsServicesInOrderThenTellsThemTheContainerStartedAndStopsInReverse() {
		calls.clear();
		DefaultRiverContainer container = new DefaultRiverContainer();
		container.add(new RecordingService("a"));
		container.add(new RecordingService("b"));
		container.start();
		container.shutdown();
		// Each service is inited and started before the next, every containerStart comes after all
		// starts, and the stops run in reverse.
		assertEquals(List.of("init a", "start a", "init b", "start b", "containerStart a", "containerStart b",
				"stop b", "stop a"), calls);
	}

	@Test
	void fillsAgentFieldsByType() {
		DefaultRiverContainer container = new DefaultRiverContainer();
		RecordingService service = new RecordingService("s");
		Agent agent = new Agent();
		container.add(service);
		container.add(agent);
		container.start();
		assertSame(container, agent.context.getContainer());
		// The logging service is reachable only through lookup, so the test compares the field
		// with the lookup's result.
		assertSame(agent.context.getService(RiverLoggingService.class), agent.log);
		assertSame(service, agent.service);
		container.shutdown();
	}

	@Test
	void handlerReceivesEventsOfItsTypeOnly() {
		calls.clear();
		DefaultRiverContainer container = new DefaultRiverContainer();
		container.add(new RecordingService("s"));
		container.start();
		container.publish(new Ping());
		container.publish(new Pong());
		// Pong matches neither handler, so nothing after "ping s" is recorded.
		assertEquals(List.of("init s", "start s", "containerStart s", "ping s"), calls);
		container.shutdown();
	}

	@Test
	void repeatingTimerFiresUntilCancelled() throws Exception {
		calls.clear();
		DefaultRiverContainer container = new DefaultRiverContainer();
		RecordingService service = new RecordingService("s");
		container.add(service);
		container.start();
		// The context is set by init, so the time service can be fetched only after start.
		RiverTimeService time = service.getContext().getService(RiverTimeService.class);
		// With a 20 ms repeat over 300 ms it can fire about fifteen times. The test asserts at
		// least three to leave room for slow machines.
		time.setTimer(this, 20, "tick", null, true);
		Thread.sleep(300);
		time.cancelTimer(this, "tick");
		// cancel does not interrupt a firing already running, so the test waits 50 ms before
		// taking the count.
		Thread.sleep(50);
		long fired = calls.stream().filter("timer tick"::equals).count();
		assertTrue(fired >= 3, "fired " + fired);
		Thread.sleep(200);
		// The unchanged count after 200 more ms shows the cancelled timer stopped firing.
		assertEquals(fired, calls.stream().filter("timer tick"::equals).count());
		container.shutdown();
	}
}
