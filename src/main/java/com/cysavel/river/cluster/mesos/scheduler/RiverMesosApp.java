/*
 * Empty class with no fields, constructors or methods.
 */
package com.cysavel.river.cluster.mesos.scheduler;

public class RiverMesosApp {

}
