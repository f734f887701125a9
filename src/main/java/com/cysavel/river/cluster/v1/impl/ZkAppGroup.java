/*
 * Group implementation on ZooKeeper where every node path comes from ZkPaths under a root computed
 * once from the group name. Managers, the leader and workers are registered as nodes created with
 * createEmphemeral. Each worker also gets a permanent assignment node, created if absent. Jobs are
 * ZkJob objects that share this group's client and root. Removal and leader announcement log their
 * failures instead of throwing, and removal is skipped while the client is disconnected.
 */
package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.AppGroup;
import com.cysavel.river.cluster.v1.api.Job;

import java.util.Properties;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkAppGroup implements AppGroup {

		private static final Logger log = LoggerFactory.getLogger(ZkAppGroup.class);
		public static String PROTOCOL_VERSION = "0.3";

		private final String groupName;
		private ZkClient zC;
		private String root;

		protected ZkAppGroup(ZkClient zk, String groupName) {
			this.zC = zk;
			this.groupName = groupName;
			this.root = ZkPaths.getRoot(groupName);
		}

		public String getName() {
			return this.groupName;
		}

		protected ZkClient getClient() {
			return this.zC;
		}
		
		protected String getRoot() {
			return root;
		}

		public Job submitJob(String jobId, String details) throws Exception {
			// The job object exists before anything is stored; submit() writes it, and if that
			// throws, the exception reaches the caller and no job is returned.
			ZkJob job = new ZkJob(this, jobId, null, details, true);
			job.submit();
			return job;
		}

		public Job getJob(String jobId, String workerId, String details){
			// The caller supplies the worker id and details, and either may be null, as
			// BaseClusterAdmin passes; loadJob instead reads the details from the job node.
			return new ZkJob(this, jobId, workerId, details, true);
		}

		public void announceManager(String managerId) throws Exception {
			String path = ZkPaths.getManagerPath(root, managerId);
			// A manager node carries no data, since its presence is the whole announcement.
			zC.createEmphemeral(path, null);
		}

		public void removeManager(String managerId) {
			// With the connection down, the delete is not tried: a warning is logged and the call
			// returns.
			if (!zC.isConnected()) {
				log.warn("Manager node can't be removed: ZK connection is down.");
				return ;
			}		
			try {
				zC.delete(ZkPaths.getManagerPath(root, managerId));
			} catch (InterruptedException | KeeperException e) {
				log.error("Exception deleting the manager node entry. {}",managerId,e);
			}
		}

		public void announceLeader(String managerId) {
			try{
				String leaderPath = ZkPaths.getLeaderPath(root);
				// An existing leader node is overwritten with the new id, and a missing one is
				// created with the id as its data. If another caller creates the node between the
				// check and the create, the create's exception is logged.
				if(zC.exists(leaderPath) != null) {
					zC.setData(leaderPath, managerId.getBytes());
				}else{
					zC.createEmphemeral(leaderPath, 
							managerId.getBytes());
				}
			} catch (KeeperException | InterruptedException e) {
				log.error("Exception announcing the leader. {}",managerId,e);
			}
		}

		public void announceWorker(String workerId, 
				Properties props) throws Exception {
			String path = ZkPaths.getWorkerPath(root, workerId);
			// Worker properties become the node's data, which BaseClusterAdmin.getWorkerProperties
			// reads back.
			String nodeProps = ZkUtil.toString(props);
			zC.createEmphemeral(path, nodeProps.getBytes()); 
			// The assignment node is where BaseClusterAdmin.getAssignee looks for a worker's jobs.
			// removeWorker does not delete it.
			ensureAssignmentPath(workerId);
		}

		public void removeWorker(String workerId) {
			if (!zC.isConnected()) {
				log.warn("Worker node can't be removed: ZK connection is down.");
				return ;
			}
			try {
				String statusPath=ZkPaths.getWorkerPath(root, workerId);
				zC.delete(statusPath);
			} catch (InterruptedException | KeeperException e) {
				log.error("Exception deleting the worker node entry. {}",workerId,e);
			}	
		}

		private void ensureAssignmentPath(String workerId) 
				throws KeeperException, InterruptedException {
			try{
				String assignmentPath=ZkPaths.getAssignmentPath(root, workerId);
				if(zC.exists(assignmentPath) == null ){
					// The node's data is the group name.
					zC.createPermanent(assignmentPath, groupName.getBytes());
				}
			} catch(KeeperException.NodeExistsException e) {
				// Already created concurrently; nothing to do.
			}
		}

		public Job loadJob(String jobId) throws Exception {
			String jobPath = ZkPaths.getJobsPath(getRoot(), jobId);
			// The job's details are the job node's data, decoded with the default charset; its
			// status is read separately by refreshStatus.
			byte[] details = getClient().getData(jobPath);
			ZkJob zkJob = new ZkJob(this, jobId, null, new String(details), false);
			zkJob.refreshStatus();
			return zkJob;
		}
}
