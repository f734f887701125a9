package com.cysavel.river.core;

/**
 * What a container gives its services and agents: the container itself and its services.
 */
public interface RiverContext {

	RiverContainer getContainer();

	/**
	 * The container's service of the given type, or null when it has none.
	 */
	<T> T getService(Class<T> serviceType);
}
