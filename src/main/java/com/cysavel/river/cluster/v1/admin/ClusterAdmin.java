/*
 * Admin contract over a clustered group, made of membership and leader queries, job queries, job
 * commands that report success as a boolean, and property reads and writes at group, manager and
 * worker level. BaseClusterAdmin implements it over ZooKeeper, returning null or false on failure.
 */
package com.cysavel.river.cluster.v1.admin;

import java.util.List;
import java.util.Properties;

public interface ClusterAdmin {

	List<String> getGroups();
	List<String> getManagers(String group);
	List<String> getWorkers(String group);
	String getLeader(String group);
	
	List<String> getJobs(String group);
	String getJobStatus(String group, String jobId);
	String getAssignee(String group, String jobId);
	
	// Job commands
	String addJob(String group, String details, Properties properties);
	boolean stopJob(String group, String jobId);
	boolean cancelJob(String group, String jobId);
	/**
	 * The job is moved from worker `from` to worker `to`, so the caller must name its current
	 * holder.
	 */
	boolean reassignJob(String group, String jobId, String from, String to);
	
	// Properties
	Properties getGroupProperties(String group);
	Properties getWorkerProperties(String group, String id);
	Properties getManagerProperties(String group, String id);
	boolean setGroupProperties(String group, Properties property);
	boolean setManagerProperties(String group, String managerId, Properties properties);
	boolean setWorkerProperties(String group, String workerId, Properties property);
	
	// MBeans
	List<String> getWorkerBeans(String group, String type, String workerId);
	
}
