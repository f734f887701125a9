package com.cysavel.river.cluster.v2.api;

/**
 * Write side of cluster management: job assignment, operation bookkeeping and worker enablement.
 */
public interface ClusterManager {

  /**
   * Closes the cluster manager.
   */
  void close();

  /**
   * Register new manager node that will be used to track cluster state modifications.
   */
  void registerManager(ManagerNode managerNode) throws Exception;

  /**
   * Unregister existing manager node
   */
  void unregisterManager(ManagerNode managerNode) throws Exception;

  /**
   * Assign job to specific worker.
   */
  void assign(JobInfo job, WorkerInfo worker, OperationInfo operation) throws Exception;

  /**
   * Unassign job from specific worker.
   */
  void unassign(JobInfo job, WorkerInfo worker) throws Exception;

  /**
   * Unassign job from specific worker.
   */
  void unassign(WorkerInfo worker, String jobId) throws Exception;

  /**
   * Unassign job.
   */
  void unassign(JobInfo job) throws Exception;

  /**
   * Reassign job for specific worker.
   */
  void reassign(JobInfo job, WorkerInfo worker) throws Exception;

  /**
   * Modify job for an operation.
   */
  void modify(OperationInfo operation, String jobDetails) throws Exception;

  /**
   * Cancel operation for specific worker.
   */
  void cancel(JobInfo job, WorkerInfo worker, OperationInfo operation) throws Exception;

  /**
   * Archive job.
   */
  void archiveJob(JobInfo job) throws Exception;

  /**
   * Archive operation result.
   */
  void archive(OperationResult result) throws Exception;

  /**
   * Enable or disable specific worker for tasks processing.
   */
  void setWorkerStatus(String workerId, boolean isEnabled) throws Exception;

  /**
   * Report error for an operation
   */
  void reportError(OperationInfo operation, String error) throws Exception;

  /**
   * Generate new job id
   */
  String getNextJobId() throws Exception;
}
