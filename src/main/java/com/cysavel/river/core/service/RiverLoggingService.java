/*
 * Gives each container its own slf4j logger named "river." plus the container id. info passes the
 * format and arguments through unchanged.
 */
package com.cysavel.river.core.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container's logging service; messages take slf4j's "{}" placeholders.
 */
public class RiverLoggingService {

	private final Logger log;

	public RiverLoggingService(String containerId) {
		this.log = LoggerFactory.getLogger("river." + containerId);
	}

	public void info(String format, Object... args) {
		log.info(format, args);
	}
}
