/*
 * Lets a worker process take part in a ZooKeeper-coordinated cluster through Curator. The
 * constructor derives the app root and makes sure the job, operation and result znodes exist.
 * registerWorker publishes the worker as an ephemeral JSON znode and watches it with a NodeCache;
 * on each change, WorkerRecord reads the assignment list, loads every assigned job's JobInfo and
 * hands both to the WorkerNode. updateStatus and finish read a job's JSON under job/current,
 * append a status, trim the history with historyProcessor and write it back only if the znode
 * version is unchanged. workerMap links registerWorker to unregisterWorker.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.JobStatus;
import com.cysavel.river.cluster.v2.api.WorkerInfo;
import com.cysavel.river.cluster.v2.api.WorkerNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class ClusterWorkerImpl implements ClusterWorker {

	private final CuratorFramework client;
	private final String root;
	/**
	 * Keyed by node id; holds the record whose cache unregisterWorker must close.
	 */
	private final Map<String, WorkerRecord> workerMap;
	private final ObjectMapper jsonMapper;
	
	/**
	 * Applied to the status history before every write in updateStatus and finish; the default
	 * keeps the 5 most recent entries.
	 */
	private final UnaryOperator<List<JobStatus>> historyProcessor;

	public ClusterWorkerImpl(CuratorConnection connection, String prefix, String appName) {
		this(connection, prefix, appName, new KeepNMostRecentHistory());
	}
	
	public ClusterWorkerImpl(CuratorConnection connection, String prefix, String appName, UnaryOperator<List<JobStatus>> historyProcessor) {
		this.client = connection.getConnection();
		// Every znode path is built under this root, e.g. prefix /river and app demo give
		// /river/apps/demo.
		this.root = String.format("%s/apps/%s", prefix, appName);
		this.workerMap = new ConcurrentHashMap<>();
		this.jsonMapper = JsonHelper.getJsonMapper();
		this.historyProcessor = historyProcessor;
		// Runs during construction, so a ZooKeeper failure makes the constructor throw
		// IllegalStateException; the worker directory is not made here but by registerWorker
		// creating parents.
		ensurePath(root + "/job/current");
		ensurePath(root + "/job/archive");
		ensurePath(root + "/operation");
		ensurePath(root + "/result");
	}

	private void ensurePath(String path) {
		try {
			// The check and the create are separate calls, so another process can create the node
			// in between, which lands in the NodeExistsException branch below.
			if (client.checkExists().forPath(path) == null) {
				client.create().creatingParentsIfNeeded().forPath(path);
			}
		}catch (KeeperException.NodeExistsException e) {
			//created meanwhile by another process
		}catch (Exception e) {
			throw new IllegalStateException("Failed to create " + path, e);
		}
	}

	@Override
	public void registerWorker(WorkerNode node) throws Exception {
		String path = String.format("%s/worker/%s", root, node.getNodeInfo().getNodeId());

		WorkerInfo workerInfo = new WorkerInfo(node.getNodeInfo().getNodeId(), 
								node.getNodeInfo().getBaseUrl(), 
								node.getCapabilities(), 
								new ArrayList<AssignmentInfo>(),
								true);

		// An existing znode for this id is treated as a duplicate worker and rejected; a creator
		// racing past this check makes create throw NodeExistsException instead.
		if (client.checkExists().forPath(path) == null) {
			
			// Ephemeral, so ZooKeeper deletes the znode when this client's session ends; the first
			// record has no assignments.
			client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, jsonMapper.writeValueAsBytes(workerInfo));
			NodeCache nodeCache = new NodeCache(client, path);

			WorkerRecord workerRecord = new WorkerRecord(path, nodeCache, node, jsonMapper);
			// Listener and map entry are set up before start, so both are in place when the cache
			// begins reporting changes.
			nodeCache.getListenable().addListener(workerRecord);
			workerMap.put(node.getNodeInfo().getNodeId(), workerRecord);
			nodeCache.start();
		}else {
			throw new RuntimeException("Worker with same node name may be running " + node.getNodeInfo().getNodeId());
		}
		
		
	}

	@Override
	public void unregisterWorker(WorkerNode node) throws Exception {
		// Stops watching before the znode is deleted, undoing registerWorker in reverse order.
		workerMap.remove(node.getNodeInfo().getNodeId()).nodeCache.close();
		String path = String.format("%s/worker/%s", root, node.getNodeInfo().getNodeId());
		client.delete().forPath(path);
	}

	@Override
	public void updateStatus(String jobId, JobStatus status) throws Exception {
		
		String jobPath = String.format("%s/job/current/%s", root, jobId);
	
		// The write below is refused if the node changed since this read, so no other change is
		// overwritten.
		Stat stat = new Stat();
		byte[] json = client.getData().storingStatIn(stat).forPath(jobPath);

		JobInfo jobInfo = jsonMapper.readValue(json, JobInfo.class);

		List<JobStatus> historyWithAddedStatus = new ArrayList<>(jobInfo.getStatusHistory());
		historyWithAddedStatus.add(status);
		
		// The new status is appended before trimming, so with the default limit of 5 and 5 stored
		// entries the oldest drops out and the new one stays.
		List<JobStatus> newStatusHistory = historyProcessor.apply(historyWithAddedStatus);
		
		// Only the status history changes; assignment, args, operation history and done flag are
		// carried over.
		JobInfo newJobInfo = new JobInfo(jobInfo.getJobId(), 
                jobInfo.getAssignment(), jobInfo.getArgs(), newStatusHistory, jobInfo.getOperationHistory(), jobInfo.getDone());
		
		// On a version mismatch ZooKeeper throws BadVersionException, which reaches the caller;
		// nothing here retries.
		client.setData().withVersion(stat.getVersion()).forPath(jobPath, jsonMapper.writeValueAsBytes(newJobInfo));
	}

	@Override
	public void finish(String jobId) throws Exception {
		String jobPath = String.format("%s/job/current/%s", root, jobId);
		
		Stat stat = new Stat();
		// Read together with its version, as in updateStatus, so the conditional write below fails
		// rather than overwrite a concurrent change.
		byte[] json = client.getData().storingStatIn(stat).forPath(jobPath);
		
		JobInfo jobInfo = jsonMapper.readValue(json, JobInfo.class);
		
		List<JobStatus> statusHistory = new ArrayList<>(jobInfo.getStatusHistory());
		// Finishing is stored as an ordinary status entry, so it is trimmed like any other.
		statusHistory.add(new JobStatus(Instant.now(), "Finished"));
		
		List<JobStatus> newStatusHistory = historyProcessor.apply(statusHistory);
		
		JobInfo newjobInfo = new JobInfo(jobInfo.getJobId(), 
                jobInfo.getAssignment(), jobInfo.getArgs(), newStatusHistory, jobInfo.getOperationHistory(), true);
		client.setData().withVersion(stat.getVersion()).forPath(jobPath, jsonMapper.writeValueAsBytes(newjobInfo));
	}
	
	/**
	 * Unversioned read; a missing job znode makes ZooKeeper throw NoNodeException.
	 */
	private JobInfo getJobInfo(String jobId) throws Exception {
		String jobPath = String.format("%s/job/current/%s", root, jobId);
		
		byte[] json = client.getData().forPath(jobPath);

		return jsonMapper.readValue(json, JobInfo.class);
		
	}

	/**
	 * Watches one worker's znode and turns each change into a callback on its WorkerNode.
	 */
	private class WorkerRecord implements NodeCacheListener {

		@SuppressWarnings("unused")
		private NodeCache nodeCache;
		private WorkerNode node;
		@SuppressWarnings("unused")
		private ObjectMapper jsonMapper;

		public WorkerRecord(String path, NodeCache nodeCache, WorkerNode node, ObjectMapper jsonMapper) {
			this.nodeCache = nodeCache;
			this.node = node;
			this.jsonMapper = jsonMapper;
		}

		@Override
		public void nodeChanged() throws Exception {
			// current data is null once the worker node has been deleted
			ChildData currentData = nodeCache.getCurrentData();
			byte[] nodeData = currentData != null ? currentData.getData() : null;
			
			final List<AssignmentInfo> assignments;
			
			if (nodeData != null) {
				// The worker znode holds WorkerInfo JSON; its assignment list drives the loop
				// below.
				WorkerInfo workerInfo = jsonMapper.readValue(nodeData, WorkerInfo.class);
				assignments = workerInfo.getAssignments();	
			}else {
				assignments = new ArrayList<>();
			}

			Map<String, JobInfo> jobMap = new HashMap<>();
			// A failed read for any job aborts the callback before the node is told anything; two
			// assignments with the same job id leave one map entry.
			for(AssignmentInfo assignment : assignments) {
				JobInfo jobInfo = ClusterWorkerImpl.this.getJobInfo(assignment.getJobId());
				jobMap.put(assignment.getJobId(), jobInfo);
			}
			
			
			// Gets the assignments in znode order plus a map from job id to JobInfo.
			node.assignmentsUdpdated(
					assignments,
					jobMap
			);
			
		}
	}

}
