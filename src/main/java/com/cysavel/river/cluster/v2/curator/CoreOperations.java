/*
 * Command objects for the cluster manager: each class stores its inputs when built and, when
 * execute runs, logs one info line and delegates to ClusterManager, except GetStatus, which only
 * logs. A caller can therefore build an operation with everything it needs and run it later. No
 * class checks its inputs or keeps state beyond its final fields, and nothing is undone if the
 * manager call throws.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.JobStatus;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreOperations {
	private static Logger log = LoggerFactory.getLogger(CoreOperations.class);

	/**
	 * Creates a new job for an operation on a given worker; args become the job's arguments.
	 */
	public static class Assignment implements ClusterOperation {

		private final ClusterManager clusterManager;
		private final OperationInfo operationInfo;
		private final WorkerInfo workerInfo;
		private final List<String> args;

		/**
		 * Parameters take the worker before the operation, unlike the field order.
		 */
		public Assignment(ClusterManager clusterManager, WorkerInfo workerInfo, OperationInfo operationInfo, List<String> args) {
			this.clusterManager = clusterManager;
			this.workerInfo = workerInfo;
			this.operationInfo = operationInfo;
			this.args = args;
		}

		public OperationInfo getOperationInfo() {
			return operationInfo;
		}

		public List<String> getArgs() {
			return args;
		}

		@Override
		public void execute() throws Exception {
			log.info("Assignment: {} <- {}", workerInfo.getWorkerId(), operationInfo.getOperation());

            // The id is taken when execute runs, not at construction, so an operation built but
            // never run consumes no id.
            String jobId = clusterManager.getNextJobId();

            List<JobStatus> statusHistory = new ArrayList<>();
            List<OperationResult> operationHistory = new ArrayList<>();
            
            // A new job starts with empty status and operation histories and done false, with the
            // worker id as its assignment.
            JobInfo jobInfo = new JobInfo(jobId, workerInfo.getWorkerId(), args, statusHistory, operationHistory, false);
            clusterManager.assign(jobInfo, workerInfo, operationInfo);			
		}
	}

	/**
	 * Cancels a job on a worker and passes the triggering operation along to the manager.
	 */
	public static class Cancel implements ClusterOperation {

		private final JobInfo jobInfo;
		private final ClusterManager clusterManager;
        private final OperationInfo operationInfo;
        private final WorkerInfo workerInfo;
		
		public Cancel(ClusterManager clusterManager, OperationInfo operationInfo, JobInfo jobInfo, WorkerInfo workerInfo) {
			this.clusterManager = clusterManager;
            this.operationInfo = operationInfo;
            this.jobInfo = jobInfo;
            this.workerInfo = workerInfo;
		}

		@Override
		public void execute() throws Exception {
            log.info("Cancel: {}", jobInfo);
            clusterManager.cancel(jobInfo, workerInfo, operationInfo);
		}
	}

	/**
	 * Unassigns by job and worker through the JobInfo, WorkerInfo overload of unassign.
	 */
	public static class Unassign implements ClusterOperation {
		private final JobInfo jobInfo;
		private final ClusterManager clusterManager;
		private final WorkerInfo workerInfo;

		public Unassign(ClusterManager clusterManager, JobInfo jobInfo, WorkerInfo workerInfo) {
			this.clusterManager = clusterManager;
			this.jobInfo = jobInfo;
			this.workerInfo = workerInfo;
		}

		@Override
		public void execute() throws Exception {
			log.info("Unassign: {}", jobInfo);
			clusterManager.unassign(jobInfo, workerInfo);
		}
	}

	/**
	 * Unassigns by worker and bare job id through the WorkerInfo, String overload, for when no
	 * JobInfo is at hand.
	 */
	public static class UnassignWorker implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final WorkerInfo workerInfo;
		private final String jobId;

		public UnassignWorker(ClusterManager clusterManager, WorkerInfo workerInfo, String jobId) {
			this.clusterManager = clusterManager;
			this.workerInfo = workerInfo;
			this.jobId = jobId;
		}

		@Override
		public void execute() throws Exception {
			log.info("UnassignWorker: {}, {}", workerInfo.getWorkerId(), jobId);
			clusterManager.unassign(workerInfo, jobId);
		};
	}
	
	/**
	 * Unassigns using only the JobInfo, with no worker given.
	 */
	public static class UnassignJob implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final JobInfo jobInfo;

		public UnassignJob(ClusterManager clusterManager, JobInfo jobInfo) {
			this.clusterManager = clusterManager;
            this.jobInfo = jobInfo;
		}

        @Override
		public void execute() throws Exception {
			log.info("UnassignJob: {}", jobInfo.getJobId());
			clusterManager.unassign(jobInfo);
		}
    }

	/**
	 * Passes the whole job to archiveJob; the full JobInfo is logged.
	 */
	public static class ArchiveJob implements ClusterOperation {
		private final JobInfo jobInfo;
		private final ClusterManager clusterManager;

		public ArchiveJob(ClusterManager clusterManager, JobInfo jobInfo) {
			this.clusterManager = clusterManager;
            this.jobInfo = jobInfo;
		}

        @Override
		public void execute() throws Exception {
			log.info("Archive: {}", jobInfo);
			clusterManager.archiveJob(jobInfo);
		}
	}

	/**
	 * Archives an operation result; its log label is the same as ArchiveJob's, so only the logged
	 * object tells the two apart.
	 */
	public static class ArchiveOperation implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final OperationResult operationResult;

		public ArchiveOperation(ClusterManager clusterManager, OperationResult operationResult) {
			this.clusterManager = clusterManager;
			this.operationResult = operationResult;
		}

        @Override
		public void execute() throws Exception {
			log.info("Archive: {}", operationResult);
			clusterManager.archive(operationResult);
		}
	}

	/**
	 * Holds no ClusterManager: execute only logs the job and changes nothing.
	 */
	public static class GetStatus implements ClusterOperation {
		private final JobInfo jobInfo;

		public GetStatus(JobInfo jobInfo) {
            this.jobInfo = jobInfo;
		}

        @Override
		public void execute() {
			log.info("GetStatus: {}", jobInfo);
		}
	}

	/**
	 * Moves a job to the given worker through reassign.
	 */
	public static class Reassign implements ClusterOperation {
		private final JobInfo jobInfo;
		private final ClusterManager clusterManager;
		private final WorkerInfo workerInfo;

		public Reassign(ClusterManager clusterManager, JobInfo jobInfo, WorkerInfo workerInfo) {
			this.clusterManager = clusterManager;
            this.jobInfo = jobInfo;
			this.workerInfo = workerInfo;
		}

        @Override
		public void execute() throws Exception {
			log.info("Reassign: {}", jobInfo);
			clusterManager.reassign(jobInfo, workerInfo);
		}
	}

	/**
	 * Makes the same reassign call as Reassign with the same arguments; only the log label
	 * differs.
	 */
	public static class Recover implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final JobInfo jobInfo;
		private final WorkerInfo workerInfo;

		public Recover(ClusterManager clusterManager, JobInfo jobInfo, WorkerInfo workerInfo) {
			this.clusterManager = clusterManager;
			this.jobInfo = jobInfo;
			this.workerInfo = workerInfo;
		}

        @Override
		public void execute() throws Exception {
			log.info("Recover: {}", jobInfo);
			clusterManager.reassign(jobInfo, workerInfo);
		}
	}

	/**
	 * Applies a modifying operation to the job named by id.
	 */
	public static class Modify implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final OperationInfo operationInfo;
		private final String jobId;

		public Modify(ClusterManager clusterManager, OperationInfo operationInfo, String jobId) {
			this.clusterManager = clusterManager;
            this.operationInfo = operationInfo;
            this.jobId = jobId;
		}

        @Override
		public void execute() throws Exception {
            log.info("Modify: {} {}", jobId, operationInfo);
			clusterManager.modify(operationInfo, jobId);
		}
	}

	/**
	 * Logs a failed user operation and its reason at info level, then forwards both to
	 * reportError.
	 */
	public static class UserOperationErrorReport implements ClusterOperation {
		private final ClusterManager clusterManager;
		private final OperationInfo userOperation;
		private final String reason;

		public UserOperationErrorReport(ClusterManager clusterManager, OperationInfo userOperation, String reason) {
			this.clusterManager = clusterManager;
            this.userOperation = userOperation;
            this.reason = reason;
		}

        @Override
		public void execute() throws Exception {
            log.info("Error in {}. Reason: {}", userOperation, reason);
            clusterManager.reportError(userOperation, reason);
		}
	}
}
