package com.cysavel.river.cluster.v1.admin;

import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkPaths;

import java.util.List;
import java.util.Properties;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClusterAdmin that reads group, manager, worker and leader entries through zC. Read failures are
 * logged and returned as null, so callers must check for null rather than expect an exception.
 */
public class BaseClusterAdmin implements ClusterAdmin {

	static final Logger log = LoggerFactory.getLogger(BaseClusterAdmin.class);
	private final ZkClient zC;
	
	public BaseClusterAdmin(ZkClient zC) {
		this.zC = zC;
	}

	@Override
	public List<String> getGroups() {
		try {
			return zC.getChildren(ZkPaths.getGroupsPath());
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public List<String> getManagers(String group) {
		try {
			// Managers and workers are listed under the group's root, which ZkPaths.getRoot
			// derives from the group name.
			return zC.getChildren(ZkPaths.getManagersPath(ZkPaths.getRoot(group)));
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public List<String> getWorkers(String group) {
		try {
			return zC.getChildren(ZkPaths.getWorkerPath(ZkPaths.getRoot(group)));
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public String getLeader(String group) {
		try {
			Stat stat = new Stat();
			// The leader node holds the leader's manager id as bytes, written by
			// ZkAppGroup.announceLeader with getBytes(). It is decoded here with the same platform
			// default charset.
			byte[] data = zC.getData(ZkPaths.getLeaderPath(ZkPaths.getRoot(group)), stat);
			return new String(data);
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public List<String> getJobs(String group) {
		return null;
	}

	@Override
	public String getJobStatus(String group, String jobId) {
		return null;
	}

	@Override
	public String getAssignee(String group, String jobId) {
		return null;
	}

	@Override
	public String addJob(String group, String details, Properties properties) {
		return null;
	}

	@Override
	public boolean stopJob(String group, String jobId) {
		return false;
	}

	@Override
	public boolean cancelJob(String group, String jobId) {
		return false;
	}

	@Override
	public boolean reassignJob(String group, String jobId, String from, String to) {
		return false;
	}

	@Override
	public List<String> getWorkerBeans(String group, String type, String workerId) {
		return null;
	}

	@Override
	public Properties getGroupProperties(String group) {
		return null;
	}

	@Override
	public boolean setGroupProperties(String group, Properties property) {
		return false;
	}

	@Override
	public Properties getManagerProperties(String group, String id) {
		return null;
	}

	@Override
	public boolean setManagerProperties(String group, String managerId, Properties properties) {
		return false;
	}

	@Override
	public Properties getWorkerProperties(String group, String id) {
		return null;
	}

	@Override
	public boolean setWorkerProperties(String group, String workerId, Properties property) {
		return false;
	}

}
