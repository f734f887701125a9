/*
 * Answers admin queries and runs job commands for a named group by reading and writing its
 * ZooKeeper tree through a shared ZkClient, with all paths built by ZkPaths from the group root.
 * List queries read node children directly. Job commands go through the AppGroup returned by
 * zC.getGroup and the Job objects it builds. Properties are stored as node data, turned into text
 * by ZkUtil.toString and parsed back by ZkUtil.toProperties. No method throws: each failure is
 * logged and returned as null or false.
 */
package com.cysavel.river.cluster.v1.admin;

import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkPaths;
import com.cysavel.river.cluster.v1.impl.ZkUtil;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseClusterAdmin implements ClusterAdmin {

	static final Logger log = LoggerFactory.getLogger(BaseClusterAdmin.class);
	/**
	 * One client serves every method; the constructor does not check it for null.
	 */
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
			// Null means the read failed, which callers must tell apart from an empty list of
			// groups.
			return null;
		}
	}

	@Override
	public List<String> getManagers(String group) {
		try {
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
			// The leader id is the node's data, written by ZkAppGroup.announceLeader with
			// getBytes; both sides use the platform default charset.
			byte[] data = zC.getData(ZkPaths.getLeaderPath(ZkPaths.getRoot(group)), stat);
			return new String(data);
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public List<String> getJobs(String group) {
		try {
			return zC.getChildren(ZkPaths.getJobsPath(ZkPaths.getRoot(group)));
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public String getJobStatus(String group, String jobId) {
		try {
			// Exception is caught broadly because loadJob declares Exception; any failure,
			// including a missing job, yields null.
			Job.JobStatus status = zC.getGroup(group).loadJob(jobId).getStatus();
			// A job that no worker has taken or refused yet has no status.
			return status != null ? status.name() : null;
		} catch (Exception e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	@Override
	public String getAssignee(String group, String jobId) {
		// Scans every worker's assignment directory and returns the first worker that holds a
		// child named after the job. For example, with workers w1 and w2 and the job assigned only
		// to w2, it makes two exists calls and returns w2. Null covers both "not assigned" and a
		// read failure.
		String root = ZkPaths.getRoot(group);
		try {
			for (String workerId : zC.getChildren(ZkPaths.getAssignmentPath(root))) {
				if (zC.exists(ZkPaths.getWorkerAssignmentPath(root, workerId, jobId)) != null) {
					return workerId;
				}
			}
			return null;
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	/**
	 * The properties go before the details as the "//key=value" lines that ZkJob parses.
	 */
	@Override
	public String addJob(String group, String details, Properties properties) {
		StringBuilder text = new StringBuilder();
		if (properties != null) {
			// Sorting the keys makes the text stable: properties {b=2, a=1} with details "X" give
			// "//a=1\n//b=2\nX".
			for (String key : new TreeSet<>(properties.stringPropertyNames())) {
				text.append("//").append(key).append('=').append(properties.getProperty(key)).append('\n');
			}
		}
		text.append(details);
		// The id is generated here rather than chosen by the caller, and it is returned only if
		// the submit succeeds.
		String jobId = UUID.randomUUID().toString();
		try {
			zC.getGroup(group).submitJob(jobId, text.toString());
			return jobId;
		} catch (Exception e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	/**
	 * Removes the job's assignment, so that its worker stops it; the job itself stays.
	 */
	@Override
	public boolean stopJob(String group, String jobId) {
		// The assignment to remove is tied to a worker, so the worker is looked up first; with no
		// assignee there is nothing to stop and false is returned.
		String workerId = getAssignee(group, jobId);
		if (workerId == null) {
			return false;
		}
		try {
			zC.getGroup(group).getJob(jobId, workerId, null).unassign();
			return true;
		} catch (Exception e) {
			log.error("Exception: ",e);
			return false;
		}
	}

	@Override
	public boolean cancelJob(String group, String jobId) {
		try {
			// The job is built with neither worker nor details; true only means cancel() threw
			// nothing.
			zC.getGroup(group).getJob(jobId, null, null).cancel();
			return true;
		} catch (Exception e) {
			log.error("Exception: ",e);
			return false;
		}
	}

	@Override
	public boolean reassignJob(String group, String jobId, String from, String to) {
		try {
			Job job = zC.getGroup(group).getJob(jobId, from, null);
			// The move goes ahead only if `from` holds a valid assignment for the job.
			if (!job.isAssignmentValid()) {
				return false;
			}
			// Unassign runs before assign. If assign then throws, the job is left with no assignee
			// and false is returned.
			job.unassign();
			job.assign(to);
			return true;
		} catch (Exception e) {
			log.error("Exception: ",e);
			return false;
		}
	}

	@Override
	public List<String> getWorkerBeans(String group, String type, String workerId) {
		return null;
	}

	@Override
	public Properties getGroupProperties(String group) {
		// Group properties live as the data of the group's root node.
		return readProperties(ZkPaths.getRoot(group));
	}

	@Override
	public boolean setGroupProperties(String group, Properties property) {
		return writeProperties(ZkPaths.getRoot(group), property);
	}

	@Override
	public Properties getManagerProperties(String group, String id) {
		return readProperties(ZkPaths.getManagerPath(ZkPaths.getRoot(group), id));
	}

	@Override
	public boolean setManagerProperties(String group, String managerId, Properties properties) {
		return writeProperties(ZkPaths.getManagerPath(ZkPaths.getRoot(group), managerId), properties);
	}

	@Override
	public Properties getWorkerProperties(String group, String id) {
		return readProperties(ZkPaths.getWorkerPath(ZkPaths.getRoot(group), id));
	}

	@Override
	public boolean setWorkerProperties(String group, String workerId, Properties property) {
		return writeProperties(ZkPaths.getWorkerPath(ZkPaths.getRoot(group), workerId), property);
	}

	/**
	 * A node without data has no properties.
	 */
	private Properties readProperties(String path) {
		try {
			byte[] data = zC.getData(path);
			// Null signals a read error, while an empty Properties means the node holds no data.
			return data != null ? ZkUtil.toProperties(new String(data)) : new Properties();
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return null;
		}
	}

	private boolean writeProperties(String path, Properties properties) {
		try {
			// The stored text is built from the given set alone, so keys absent from it are not
			// carried over from the data stored before.
			zC.setData(path, ZkUtil.toString(properties).getBytes());
			return true;
		} catch (KeeperException | InterruptedException e) {
			log.error("Exception: ",e);
			return false;
		}
	}

}
