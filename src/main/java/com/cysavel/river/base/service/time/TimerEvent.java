package com.cysavel.river.base.service.time;

import com.cysavel.river.base.BaseRiverEvent;

/**
 * Published into the container when a timer of its RiverTimeService fires.
 */
public class TimerEvent extends BaseRiverEvent {

	private final String name;
	private final Object data;

	public TimerEvent(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}
}
