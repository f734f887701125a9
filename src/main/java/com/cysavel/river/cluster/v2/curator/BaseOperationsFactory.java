package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.util.List;

/**
 * Generates core cluster operations.
 *
 */
public class BaseOperationsFactory implements OperationsFactory {

    /**
     * The only state this factory holds. Every operation it builds shares this cluster manager, so
     * one factory can build any number of operations.
     */
    private final ClusterManager clusterManager;

    /**
     * Initialise an operations factory with the given cluster manager.
     *
     * @param clusterManager The cluster management console
     */
    public BaseOperationsFactory(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Assigns a job to a worker using a cluster operation.
     *
     * @param workerInfo Worker to be assigned to the job
     * @param operationInfo Operation that submitted the job
     * @param workerArgs Arguments specific to this worker for the job
     * @return Cluster operation to assign the job to the node
     */
    @Override
    public ClusterOperation assign(WorkerInfo workerInfo, OperationInfo operationInfo, List<String> workerArgs) {
        // Only builds the operation. Nothing changes in the cluster until the caller runs its
        // execute().
        return new CoreOperations.Assignment(clusterManager, workerInfo, operationInfo, workerArgs);
    }

    /**
     * Unassigns a job from any assigned workers using a cluster operation.
     *
     * @param jobInfo Job to be unassigned from it's worker
     * @param currentWorkerInfo Worker to unassign the job from
     * @return Cluster operation to unassign the job from any assigned workers
     */
    @Override
    public ClusterOperation unassign(JobInfo jobInfo, WorkerInfo currentWorkerInfo) {
        // Carries the current worker as well as the job, unlike unassignJob, which takes the job
        // alone.
        return new CoreOperations.Unassign(clusterManager, jobInfo, currentWorkerInfo);
    }

    /**
     * Unassigns a worker from a given job using a cluster operation.
     *
     * @param workerInfo Worker to be unassigned from the given job
     * @param jobId Job to get unassigned from a worker
     * @return Cluster operation to unassign a worker from a given job
     */
    @Override
    public ClusterOperation unassignWorker(WorkerInfo workerInfo, String jobId) {
        // Takes only the job id, not a JobInfo, so the operation gets no job details beyond the
        // id.
        return new CoreOperations.UnassignWorker(clusterManager, workerInfo, jobId);
    }

    /**
     * Unassigns a job from it's currently assigned worker using a cluster operation.
     *
     * @param jobInfo Job to get unassigned from any worker
     * @return Cluster operation to unassign a job from any worker
     */
    @Override
    public ClusterOperation unassignJob(JobInfo jobInfo) {
        return new CoreOperations.UnassignJob(clusterManager, jobInfo);
    }

    /**
     * Cancels a job and unassigns it using a cluster operation.
     *
     * @param jobInfo Job to be cancelled
     * @param currentWorker Worker the job is currently assigned to
     * @param operationInfo Operation requesting the cancellation
     * @return Cluster operation to cancel the given job
     */
    @Override
    public ClusterOperation cancel(JobInfo jobInfo, WorkerInfo currentWorker, OperationInfo operationInfo) {
        // Argument order differs from this method's: the requesting operation goes first, then the
        // job, then the current worker.
        return new CoreOperations.Cancel(clusterManager, operationInfo, jobInfo, currentWorker);
    }

    /**
     * Archives a job using a cluster operation.
     *
     * @param jobInfo Job to be archived
     * @return Cluster operation to archive a given job
     */
    @Override
    public ClusterOperation archiveJob(JobInfo jobInfo) {
        return new CoreOperations.ArchiveJob(clusterManager, jobInfo);
    }

    /**
     * Archives a operation using a cluster operation.
     *
     * @param operationResult Operation to be archived
     * @return Cluster operation to archive a given operation
     */
    @Override
    public ClusterOperation archiveOperation(OperationResult operationResult) {
        return new CoreOperations.ArchiveOperation(clusterManager, operationResult);
    }

    /**
     * Gets the status of a job using a cluster operation.
     *
     * @param jobInfo Job to get the status of
     * @return Cluster operation to get the status of the given job
     */
    @Override
    public ClusterOperation getStatus(JobInfo jobInfo) {
        // The only operation here built without the cluster manager.
        return new CoreOperations.GetStatus(jobInfo);
    }

    /**
     * Attempts to recover a job using the given worker information using a cluster operation.
     *
     * @param jobInfo Job to attempt to recover
     * @param workerInfo Worker to be assigned to the job
     * @return Cluster operation to attempt to recover a job using a given worker
     */
    @Override
    public ClusterOperation recover(JobInfo jobInfo, WorkerInfo workerInfo) {
        return new CoreOperations.Recover(clusterManager, jobInfo, workerInfo);
    }

    /**
     * Indicates that there was an error on the client side using an operation.
     *
     * @param operationInfo Operation that caused the error
     * @param errorText Text describing the error
     * @return Cluster operation indicating a user error report
     */
    @Override
    public ClusterOperation userError(OperationInfo operationInfo, String errorText) {
        // The error text is passed on unchanged.
        return new CoreOperations.UserOperationErrorReport(clusterManager, operationInfo, errorText);
    }

    /**
     * Reassigns the job to a different node using a cluster operation.
     *
     * @param jobInfo Job to get reassigned
     * @param currentWorker Worker the job is currently assigned to
     * @return Cluster operation to reassign the job to a new worker
     */
    @Override
    public ClusterOperation reassign(JobInfo jobInfo, WorkerInfo currentWorker) {
        return new CoreOperations.Reassign(clusterManager, jobInfo, currentWorker);
    }

    /**
     * Modifies an active job using a cluster operation.
     *
     * @param operationInfo Operation describing the modification
     * @param jobId Id of the job to modify
     * @return Cluster operation to modify an active job
     */
    @Override
    public ClusterOperation modify(OperationInfo operationInfo, String jobId) {
        return new CoreOperations.Modify(clusterManager, operationInfo, jobId);
    }

}
