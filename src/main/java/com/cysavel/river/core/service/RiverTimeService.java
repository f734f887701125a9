package com.cysavel.river.core.service;

import com.cysavel.river.base.service.time.TimerEvent;
import com.cysavel.river.core.RiverContainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The container's timers. Each is known by its owner and name; when one fires, a TimerEvent with
 * its name and data is published into the container.
 */
public class RiverTimeService {

	private final RiverContainer container;
	private final ScheduledExecutorService executor;
	private final Map<List<Object>, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

	public RiverTimeService(RiverContainer container) {
		this.container = container;
		this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "river-timer-" + container.getId());
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Fires once after delayMs, or every delayMs when repeat is set, until cancelled. A timer of the
	 * same owner and name is replaced.
	 */
	public void setTimer(Object owner, long delayMs, String name, Object data, boolean repeat) {
		Runnable fire = () -> container.publish(new TimerEvent(name, data));
		ScheduledFuture<?> timer = repeat
				? executor.scheduleWithFixedDelay(fire, delayMs, delayMs, TimeUnit.MILLISECONDS)
				: executor.schedule(fire, delayMs, TimeUnit.MILLISECONDS);
		ScheduledFuture<?> previous = timers.put(key(owner, name), timer);
		if (previous != null) {
			previous.cancel(false);
		}
	}

	public void cancelTimer(Object owner, String name) {
		ScheduledFuture<?> timer = timers.remove(key(owner, name));
		if (timer != null) {
			timer.cancel(false);
		}
	}

	/**
	 * Cancels every timer; the service sets no timer after this.
	 */
	public void shutdown() {
		executor.shutdownNow();
		timers.clear();
	}

	private static List<Object> key(Object owner, String name) {
		return List.of(owner, name);
	}
}
