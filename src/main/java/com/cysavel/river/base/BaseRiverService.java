package com.cysavel.river.base;

import com.cysavel.river.core.RiverContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of a container's services. The container calls init, then start, and once every
 * service has started, onContainerStart; stop when it shuts down.
 */
public class BaseRiverService {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private final String id;
	private RiverContext context;
	private volatile boolean ready;

	public BaseRiverService() {
		this(null);
	}

	public BaseRiverService(String id) {
		this.id = id != null ? id : getClass().getSimpleName();
	}

	public void init(RiverContext context) {
		this.context = context;
	}

	public void start() {
	}

	public void stop() {
	}

	public void onContainerStart() {
	}

	public String getId() {
		return id;
	}

	public RiverContext getContext() {
		return context;
	}

	protected void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Publishes the event into this service's container.
	 */
	public void publish(Object event) {
		context.getContainer().publish(event);
	}
}
