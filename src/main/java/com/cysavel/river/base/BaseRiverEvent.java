package com.cysavel.river.base;

/**
 * Base class of the events that services and agents publish into a container.
 */
public class BaseRiverEvent {
}
