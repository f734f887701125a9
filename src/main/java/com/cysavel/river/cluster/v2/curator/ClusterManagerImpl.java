/*
 * Keeps the coordination state of one application in ZooKeeper through Curator, as JSON records
 * under <prefix>/apps/<appName>. With prefix "/river" and appName "demo", jobs live under
 * /river/apps/demo/job/current, workers under /worker, pending operations under /operation and
 * their outcomes under /result. Managers register as ephemeral nodes, and each gets a
 * LeaderLatchThread on the pool that competes for leadership and holds it until unregisterManager
 * counts down its latch. The job and worker methods take the caller's current JobInfo or
 * WorkerInfo, build a new copy and overwrite the znode whole. Operation handlers end by deleting
 * the operation node and creating a result under the same operation id, which archive later moves.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.ManagerNode;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManagerImpl implements ClusterManager
{
	private static Logger log = LoggerFactory.getLogger(ClusterManagerImpl.class);

	private final CuratorFramework client;
	private final String appName;
	private final String root;
	/**
	 * Keyed by node id. Each entry holds what unregisterManager needs to stop that manager's
	 * leader task: its future and the latch it waits on.
	 */
	private final Map<String, ManagerRecord> managerMap;
	/**
	 * Each registered manager occupies one pool thread for as long as it stays registered, because
	 * its task blocks in await.
	 */
	private final ExecutorService threadPool;
	private final ObjectMapper jsonMapper;
	/**
	 * The counter lives at root/counter/job, so every process using the same prefix and app name
	 * draws from the same sequence. The retry policy gets a base sleep of 20 ms and 1000 as its
	 * max retries argument.
	 */
	private final DistributedAtomicLong jobIdCounter;

	public ClusterManagerImpl(CuratorConnection connection, String prefix, String appName)
	{
		super();
		this.client = connection.getConnection();
		this.appName = appName;
		this.root = String.format("%s/apps/%s", prefix, appName);
		this.managerMap = new ConcurrentHashMap<>();
		this.threadPool = Executors.newCachedThreadPool();
		this.jsonMapper = JsonHelper.getJsonMapper();
		this.jobIdCounter = new DistributedAtomicLong(client, String.format("%s/counter/job", root), new ExponentialBackoffRetry(20, 1000));

		// path spec
		ensurePath(root + "/job/current");
		ensurePath(root + "/job/archive");
		ensurePath(root + "/operation");
		ensurePath(root + "/result");
	}

	/**
	 * Creates the path and its parents only when the path is absent. A create that races with
	 * another process is ignored; any other failure is thrown.
	 */
	private void ensurePath(String path)
	{
		try
		{
			if (client.checkExists().forPath(path) == null)
				client.create().creatingParentsIfNeeded().forPath(path);
		} catch (KeeperException.NodeExistsException e)
		{
		} catch (Exception e)
		{
			throw new IllegalStateException("Failed to create " + path, e);
		}
	}

	/**
	 * Interrupts the leader threads of managers still registered, which ends their leadership.
	 */
	@Override
	public void close()
	{
		threadPool.shutdownNow();
	}

	@Override
	public void registerManager(ManagerNode node) throws Exception
	{
		// The node is ephemeral, so it disappears when this client's session ends. While it
		// exists, a second registration with the same node id is rejected in the else branch. If
		// another process creates it between the check and the create, the create throws
		// NodeExistsException to the caller.
		String path = String.format("%s/manager/%s", root, node.getNodeInfo().getNodeId());

		if (client.checkExists().forPath(path) == null)
		{
			client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, jsonMapper.writeValueAsBytes(node.getNodeInfo()));
			client.setData().forPath(path, jsonMapper.writeValueAsBytes(node.getNodeInfo()));

			// Every manager of the app uses the same latch path, so only one of them is leader at
			// a time. leaderPath holds the leader's NodeInfo, which ClusterObserverImpl reads
			// back.
			String latchPath = String.format("%s/leader/mutex", root);
			// Count 1: the single countDown in unregisterManager is what releases the leader task.
			CountDownLatch managerLatch = new CountDownLatch(1);
			String leaderPath = String.format("%s/leader/current", root);

			// Start manager with leader election
			Future<?> future = threadPool.submit(new LeaderLatchThread(node, managerLatch, leaderPath, latchPath));

			// Stored only after submit succeeds, so a registration whose task could not be
			// submitted leaves no record behind.
			managerMap.put(node.getNodeInfo().getNodeId(), new ManagerRecord(future, managerLatch));
		} else
		{
			throw new RuntimeException("Manager with same node name may be running " + node.getNodeInfo().getNodeId());
		}

	}

	// To handle leadership
	private final class LeaderLatchThread implements Runnable
	{
		private ManagerNode node;
		private CountDownLatch managerLatch;
		private String latchPath;
		private String leaderPath;

		LeaderLatchThread(ManagerNode node, CountDownLatch managerLatch, String leaderPath, String latchPath)
		{
			this.node = node;
			this.managerLatch = managerLatch;
			this.leaderPath = leaderPath;
			this.latchPath = latchPath;
		}

		@Override
		public void run()
		{
			// A fresh latch per run. The steps run in order: join the election, block until
			// elected, call takeLeadership, publish the leader record, then block again until this
			// manager is unregistered.
			LeaderLatch leaderLatch = new LeaderLatch(client, latchPath);

			try
			{
				leaderLatch.start();

				// An interrupt from future.cancel(true) or shutdownNow while waiting here ends up
				// in the catch below. leadershipEnded then still runs in the finally, even though
				// takeLeadership was never called.
				leaderLatch.await();
				node.takeLeadership();

				// A leader record left by an earlier leader whose session has not expired yet
				// would make the create below fail with NodeExistsException, so it is removed
				// first.
				if (client.checkExists().forPath(leaderPath) != null)
				{
					log.warn("Deleting previous leader info : {}", new String(client.getData().forPath(leaderPath)));
					client.delete().forPath(leaderPath);
				}
				client.create().withMode(CreateMode.EPHEMERAL).forPath(leaderPath, jsonMapper.writeValueAsBytes(node.getNodeInfo()));

				// Leadership is held until unregisterManager counts the latch down or the thread
				// is interrupted.
				managerLatch.await();
				log.info("Manager deegistration: {}", node.getNodeInfo().getNodeId());
			} catch (Exception e)
			{
				log.error("Error in leadership", e);
			} finally
			{
				node.leadershipEnded();
			}

			try
			{
				// Closing the latch gives up the election, which lets another manager's await
				// return. It runs after leadershipEnded.
				leaderLatch.close();
			} catch (IOException e)
			{
			}
		}
	}

	@Override
	public void unregisterManager(ManagerNode node) throws Exception
	{
		// Removing before doing anything else makes a repeated call for the same node find no
		// record and do nothing.
		ManagerRecord managerRecord = managerMap.remove(node.getNodeInfo().getNodeId());
		if (managerRecord != null)
		{
			// countDown lets a thread that already leads leave its await normally. The cancel
			// below interrupts a thread still waiting to be elected.
			managerRecord.managerLatch.countDown();

			String path = String.format("%s/manager/%s", root, node.getNodeInfo().getNodeId());
			client.delete().forPath(path);

			if (!managerRecord.future.isDone())
				managerRecord.future.cancel(true);
		}
	}

	@Override
	public void assign(JobInfo jobInfo, WorkerInfo workerInfo, OperationInfo operationInfo) throws Exception
	{
		String jobJath = String.format("%s/job/current/%s", root, jobInfo.getJobId());
		// A plain create throws NodeExistsException when a job with this id is already under
		// /job/current. The JobInfo is stored as passed; the assignment is recorded on the
		// worker's record.
		client.create().forPath(jobJath, jsonMapper.writeValueAsBytes(jobInfo));

		if (!isWorkerAssignedToJob(workerInfo, jobInfo))
		{
			AssignmentInfo newAssignment = new AssignmentInfo(jobInfo.getJobId(), workerInfo.getWorkerId(), Instant.now());

			String workerPath = String.format("%s/worker/%s", root, workerInfo.getWorkerId());
			WorkerInfo newWorkerInfo = addAssignmentToWorkerInfo(workerInfo, newAssignment);
			client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(newWorkerInfo));

			String operationPath = String.format("%s/operation/%s", root, operationInfo.getOperationId());
			// The operation node must exist, because a ZooKeeper delete of an absent node throws
			// NoNodeException before the result is written.
			client.delete().forPath(operationPath);

			String resultPath = String.format("%s/result/%s", root, operationInfo.getOperationId());
			OperationResult operationResult = new OperationResult(Instant.now(), operationInfo, jobInfo, "Assigned to " + workerInfo.getWorkerId());
			// The create fails if a result with this operation id already exists.
			client.create().forPath(resultPath, jsonMapper.writeValueAsBytes(operationResult));
		} else
		{
			throw new Exception(String.format("Job %s already assigned to worker %s", jobInfo.getJobId(), workerInfo.getWorkerId()));
		}

	}

	/**
	 * Marks the job done with no assignment and appends the result to its history. The same result
	 * is also published under /result. A null worker, for an unassigned job, is left alone.
	 */
	@Override
	public void cancel(JobInfo jobInfo, WorkerInfo workerInfo, OperationInfo operationInfo) throws Exception
	{
		String jobJath = String.format("%s/job/current/%s", root, jobInfo.getJobId());
		
		OperationResult operationResult = new OperationResult(Instant.now(), operationInfo, null,
				workerInfo != null ? "Removed from " + workerInfo.getWorkerId() : "Cancelled unassigned job");
		// The history is copied so the caller's JobInfo is left unchanged. The new job record has
		// no assignment and its done flag set to true.
		List<OperationResult> newOperationHistory = new ArrayList<OperationResult>(jobInfo.getOperationHistory());
		newOperationHistory.add(operationResult);
		JobInfo newJobInfo = new JobInfo(jobInfo.getJobId(), null, jobInfo.getArgs(), jobInfo.getStatusHistory(), newOperationHistory, true);
		
		client.setData().forPath(jobJath, jsonMapper.writeValueAsBytes(newJobInfo));

		if (workerInfo != null)
		{
			WorkerInfo newWorkerInfo = removeAssignment(workerInfo, jobInfo.getJobId());
			String workerPath = String.format("%s/worker/%s", root, workerInfo.getWorkerId());
			client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(newWorkerInfo));
		}

		String operationPath = String.format("%s/operation/%s", root, operationInfo.getOperationId());
		// The same operation-to-result step as in assign: delete the pending node, then publish
		// the outcome under the same id.
		client.delete().forPath(operationPath);
		
		String resultPath = String.format("%s/result/%s", root, operationInfo.getOperationId());
		client.create().forPath(resultPath, jsonMapper.writeValueAsBytes(operationResult));
	}

	@Override
	public void unassign(JobInfo jobInfo, WorkerInfo workerInfo) throws Exception
	{
		// The worker record is updated before the job record. If the first write throws, the job
		// keeps its assignment.
		unassign(workerInfo, jobInfo.getJobId());
		unassign(jobInfo);
	}

	@Override
	public void unassign(WorkerInfo workerInfo, String jobId) throws Exception
	{
		// Every assignment with this job id is dropped. A worker without one is written back with
		// the same assignments.
		WorkerInfo newWorkerInfo = removeAssignment(workerInfo, jobId);
		String workerPath = String.format("%s/worker/%s", root, workerInfo.getWorkerId());
		client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(newWorkerInfo));
	}

	@Override
	public void unassign(JobInfo jobInfo) throws Exception
	{
		String jobJath = String.format("%s/job/current/%s", root, jobInfo.getJobId());

		// Only the assignment is cleared. The histories and the done flag carry over.
		JobInfo newJobInfo = new JobInfo(jobInfo.getJobId(), null, jobInfo.getArgs(), jobInfo.getStatusHistory(),
				jobInfo.getOperationHistory(), jobInfo.getDone());

		client.setData().forPath(jobJath, jsonMapper.writeValueAsBytes(newJobInfo));
	}

	@Override
	public void reassign(JobInfo jobInfo, WorkerInfo workerInfo) throws Exception
	{
		// The worker gains the assignment only if it lacks it, so calling reassign twice adds no
		// duplicate.
		if (!isWorkerAssignedToJob(workerInfo, jobInfo))
		{
			AssignmentInfo newAssignment = new AssignmentInfo(jobInfo.getJobId(), workerInfo.getWorkerId(), Instant.now());
			WorkerInfo newWorkerInfo = addAssignmentToWorkerInfo(workerInfo, newAssignment);
			String workerPath = String.format("%s/worker/%s", root, newWorkerInfo.getWorkerId());
			client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(newWorkerInfo));
		}

		// For a job assigned to "w1" and worker "w2", both records are written. For "w1" already
		// holding the job, nothing is written. A null assignment compares unequal, so the job
		// record is written.
		if (!workerInfo.getWorkerId().equals(jobInfo.getAssignment()))
		{
			JobInfo newJobInfo = new JobInfo(jobInfo.getJobId(), workerInfo.getWorkerId(), jobInfo.getArgs(),
					jobInfo.getStatusHistory(), jobInfo.getOperationHistory(), jobInfo.getDone());
			String jobPath = String.format("%s/job/current/%s", root, jobInfo.getJobId());
			client.setData().forPath(jobPath, jsonMapper.writeValueAsBytes(newJobInfo));
		}
	}

	@Override
	public void modify(OperationInfo operationInfo, String jobId) throws Exception
	{
		String jobPath = String.format("%s/job/current/%s", root, jobId);
		// The job is read from ZooKeeper rather than taken from the caller. Four checks run in
		// order (done, unassigned, worker node missing, worker lacks the job), and each throws
		// before anything is written.
		JobInfo jobInfo = jsonMapper.readValue(client.getData().forPath(jobPath), JobInfo.class);
		if (jobInfo.getDone())
		{
			throw new Exception("Job is DONE");
		}

		if (jobInfo.getAssignment() == null)
		{
			throw new Exception("Job is not assigned");
		}

		String workerPath = String.format("%s/worker/%s", root, jobInfo.getAssignment());

		if (client.checkExists().forPath(workerPath) == null)
		{
			throw new Exception("Assigned worker is not found");
		}

		WorkerInfo workerInfo = jsonMapper.readValue(client.getData().forPath(workerPath), WorkerInfo.class);

		if (!isWorkerAssignedToJob(workerInfo, jobInfo))
		{
			throw new Exception("Assigned worker does not have the job");
		}

		OperationResult operationResult = new OperationResult(Instant.now(), operationInfo, null, "Job modification initiated");
		ImmutableList<OperationResult> newOperationHistory = ImmutableList.<OperationResult> builder()
				.addAll(jobInfo.getOperationHistory()).add(operationResult).build();

		JobInfo newJobInfo = new JobInfo(jobInfo.getJobId(), jobInfo.getAssignment(), jobInfo.getArgs(),
				jobInfo.getStatusHistory(), newOperationHistory, jobInfo.getDone());

		client.setData().forPath(jobPath, jsonMapper.writeValueAsBytes(newJobInfo));
		// The worker record is written back with the data just read.
		client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(workerInfo));

		String operationPath = String.format("%s/operation/%s", root, operationInfo.getOperationId());
		client.delete().forPath(operationPath);

		String resultPath = String.format("%s/result/%s", root, operationInfo.getOperationId());
		client.create().forPath(resultPath, jsonMapper.writeValueAsBytes(operationResult));
	}

	@Override
	public void archiveJob(JobInfo jobInfo) throws Exception
	{
		// Jobs not marked done are left in place without error.
		if (jobInfo.getDone())
		{
			// Local date formatted as yyyy-MM-dd. Archiving the same job id twice on one day
			// overwrites the earlier copy.
			String archivePath = String.format("%s/archive/%s/%s", root,
					DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDateTime.now()), jobInfo.getJobId());
			String jobPath = String.format("%s/job/current/%s", root, jobInfo.getJobId());

			// The archived bytes come from the stored node, not from the jobInfo argument. The
			// current node is deleted only after the copy is written.
			byte[] data = client.getData().forPath(jobPath);

			if (client.checkExists().forPath(archivePath) != null)
			{
				client.setData().forPath(archivePath, data);
			} else
			{
				client.create().creatingParentsIfNeeded().forPath(archivePath, data);
			}

			client.delete().forPath(jobPath);
		}
	}

	@Override
	public void archive(OperationResult operationResult) throws Exception
	{
		String operationId = operationResult.getOperationInfo().getOperationId();
		// Uses the same dated archive directory as archiveJob, keyed here by operation id instead
		// of job id.
		String archivePath = String.format("%s/archive/%s/%s", root,
				DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDateTime.now()), operationId);
		String operationResultPath = String.format("%s/result/%s", root, operationId);

		byte[] data = client.getData().forPath(operationResultPath);

		if (client.checkExists().forPath(archivePath) != null)
		{
			client.setData().forPath(archivePath, data);
		} else
		{
			client.create().creatingParentsIfNeeded().forPath(archivePath, data);
		}

		client.delete().forPath(operationResultPath);
	}

	private boolean isWorkerAssignedToJob(WorkerInfo workerInfo, JobInfo jobInfo)
	{
		// Linear scan by job id. A worker with no assignments yields false.
		for (AssignmentInfo assignment : workerInfo.getAssignments())
		{
			if (assignment.getJobId().equals(jobInfo.getJobId()))
				return true;
		}

		return false;
	}

	private WorkerInfo addAssignmentToWorkerInfo(WorkerInfo workerInfo, AssignmentInfo assignment)
	{
		// Appends without checking for duplicates. assign and reassign call isWorkerAssignedToJob
		// first.
		ImmutableList<AssignmentInfo> newAssignments = ImmutableList.<AssignmentInfo> builder()
				.addAll(workerInfo.getAssignments()).add(assignment).build();

		return new WorkerInfo(workerInfo.getWorkerId(), workerInfo.getBaseUrl(), workerInfo.getCapabilities(), newAssignments,
				workerInfo.getEnabled());
	}

	private WorkerInfo removeAssignment(WorkerInfo workerInfo, String jobId)
	{
		// Iterables.filter returns a lazy view, and copyOf materializes it into the list stored in
		// the new WorkerInfo.
		ImmutableList<AssignmentInfo> newAssignments = ImmutableList
				.<AssignmentInfo> copyOf(Iterables.filter(workerInfo.getAssignments(), assignment -> !assignment.getJobId().equals(jobId)));

		return new WorkerInfo(workerInfo.getWorkerId(), workerInfo.getBaseUrl(), workerInfo.getCapabilities(), newAssignments,
				workerInfo.getEnabled());
	}

	@Override
	public void setWorkerStatus(String workerId, boolean isEnabled) throws Exception
	{
		String workerPath = String.format("%s/worker/%s", root, workerId);
		if (client.checkExists().forPath(workerPath) == null)
		{
			throw new Exception("No worker named " + workerId);
		}

		// Rewrites only the enabled flag. The stored assignments and capabilities are kept as
		// read.
		WorkerInfo workerInfo = jsonMapper.readValue(client.getData().forPath(workerPath), WorkerInfo.class);
		WorkerInfo newWorkerInfo = new WorkerInfo(workerInfo.getWorkerId(), workerInfo.getBaseUrl(), workerInfo.getCapabilities(),
				workerInfo.getAssignments(), isEnabled);
		client.setData().forPath(workerPath, jsonMapper.writeValueAsBytes(newWorkerInfo));
	}

	@Override
	public void reportError(OperationInfo operationInfo, String message) throws Exception
	{
		// Operation failures follow the same delete-then-publish path as successful operations.
		// The message becomes the result text and no job is attached.
		String operationPath = String.format("%s/operation/%s", root, operationInfo.getOperationId());
		client.delete().forPath(operationPath);
		
		OperationResult operationResult = new OperationResult(Instant.now(), operationInfo, null, message);
		String resultPath = String.format("%s/result/%s", root, operationInfo.getOperationId());
		client.create().forPath(resultPath, jsonMapper.writeValueAsBytes(operationResult));
	}

	@Override
	public String getNextJobId() throws Exception
	{
		AtomicValue<Long> counter = jobIdCounter.increment();
		// A failed increment committed nothing, so its value may be another manager's.
		if (!counter.succeeded())
		{
			throw new Exception("Failed to draw a job id");
		}
		// postValue is the value after the increment. For appName "demo" and a counter moving from
		// 41 to 42, this returns "DEMO-42".
		return String.format("%s-%d", appName.toUpperCase(), counter.postValue());
	}

	/**
	 * Links a registered manager's leader task to the latch that keeps it leading.
	 */
	private static class ManagerRecord
	{
		private Future<?> future;
		private CountDownLatch managerLatch;

		public ManagerRecord(Future<?> future, CountDownLatch managerLatch)
		{
			super();
			this.future = future;
			this.managerLatch = managerLatch;
		}
	}

}
