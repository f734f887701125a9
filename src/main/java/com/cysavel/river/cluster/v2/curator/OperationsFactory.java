/*
 * Declares one factory method per cluster operation kind, each returning a ClusterOperation. The
 * twelve methods line up with the twelve classes in CoreOperations, and their parameters match
 * those constructors minus the ClusterManager, so an implementation supplies the manager itself.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.util.List;

public interface OperationsFactory {

	ClusterOperation assign(WorkerInfo workerInfo, OperationInfo operationInfo, List<String> args);

	ClusterOperation unassign(JobInfo jobInfo, WorkerInfo workerInfo);

	ClusterOperation unassignJob(JobInfo jobInfo);

	/**
	 * Takes a bare job id rather than a JobInfo, matching UnassignWorker.
	 */
	ClusterOperation unassignWorker(WorkerInfo worker, String jobId);

	ClusterOperation cancel(JobInfo jobInfo, WorkerInfo worker, OperationInfo operation);

	ClusterOperation archiveJob(JobInfo jobInfo);

    ClusterOperation archiveOperation(OperationResult operationResult);

	ClusterOperation getStatus(JobInfo jobInfo);

	ClusterOperation recover(JobInfo jobInfo, WorkerInfo worker);

	ClusterOperation userError(OperationInfo operationInfo, String reason);

	ClusterOperation reassign(JobInfo jobInfo, WorkerInfo worker);

	ClusterOperation modify(OperationInfo operationInfo, String jobId);

}
