package com.cysavel.river.core;

/**
 * A container of services and agents that talk by events.
 */
public interface RiverContainer {

	/**
	 * A short id that differs from container to container.
	 */
	String getId();

	/**
	 * Hands the event, on the calling thread, to every event handler whose parameter type accepts
	 * it.
	 */
	void publish(Object event);
}
