/*
 * Reads the tree that ClusterManagerImpl writes under the same <prefix>/apps/<appName> root and
 * turns it into a ClusterState snapshot. Each list comes from listing a path's children and
 * parsing each child's JSON, plus the single leader record. The reads are separate ZooKeeper
 * calls, so nodes can change between them.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterObserverImpl implements ClusterObserver
{
	private static Logger log = LoggerFactory.getLogger(ClusterObserverImpl.class);

	private CuratorFramework client;
	private String root;
	private ObjectMapper jsonMapper;

	public ClusterObserverImpl(CuratorConnection connection, String prefix, String appName)
	{
		super();
		this.client = connection.getConnection();
		this.root = String.format("%s/apps/%s", prefix, appName);
		this.jsonMapper  = JsonHelper.getJsonMapper();
	}

	@Override
	public ClusterState getState() throws Exception
	{
		// Java evaluates these arguments left to right, so the lists are read in the order jobs,
		// managers, workers, operations, results, then leader.
		return new ClusterState(getJobs(), getManagers(), getWorkers(), getOperations(), getOperationResults(), getLeader());
	}
	
	private List<JobInfo> getJobs() throws Exception
	{
		return getNodes(String.format("%s/job/current", root), JobInfo.class);
	}

	private List<NodeInfo> getManagers() throws Exception
	{
		return getNodes(String.format("%s/manager", root), NodeInfo.class);
	}

	private List<WorkerInfo> getWorkers() throws Exception
	{
		return getNodes(String.format("%s/worker", root), WorkerInfo.class);
	}

	private List<OperationInfo> getOperations() throws Exception
	{
		return getNodes(String.format("%s/operation", root), OperationInfo.class);
	}

	private List<OperationResult> getOperationResults() throws Exception
	{
		return getNodes(String.format("%s/result", root), OperationResult.class);
	}
	
	private NodeInfo getLeader() throws Exception
	{
		String leaderPath = String.format("%s/leader/current", root);
		// Returns null while no manager has published itself as leader.
		if (client.checkExists().forPath(leaderPath) != null)
		{
			return jsonMapper.readValue(client.getData().forPath(leaderPath), NodeInfo.class);
		} else
		{
			return null;
		}
	}
	
	private <T> List<T> getNodes(String path, Class<T> clazz) throws Exception
	{
		List<T> result = new ArrayList<>();
		
		// Children come in the order ZooKeeper returns them, unsorted. getChildren throws if the
		// path itself is absent.
		for (String child : client.getChildren().forPath(path))
		{
			byte[] json = client.getData().forPath(String.format("%s/%s", path, child));

			try
			{
				// A child whose JSON does not map to the class is logged and skipped rather than
				// failing the whole snapshot. Other exceptions, such as a child deleted after the
				// listing, propagate.
				T element = jsonMapper.readValue(json, clazz);
				result.add(element);
			} catch (JsonMappingException e)
			{
				// SLF4J fills the two placeholders with path and child and logs the trailing
				// exception with its stack trace.
				log.error("Failed to parse data for : {}/{}: ", path, child, e);
			}
		}
		
		return result;
	}
}
