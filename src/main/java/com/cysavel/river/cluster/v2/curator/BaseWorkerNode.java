package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.cysavel.river.cluster.v2.api.WorkerNode;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of a WorkerNode interface.
 *
 */
public class BaseWorkerNode implements WorkerNode {

    private static Logger log = LoggerFactory.getLogger(BaseWorkerNode.class);
    private final NodeInfo nodeInfo;
    private final List<String> capabilities;
    /**
     * Replaced as a whole on each update rather than changed in place. Between updates it holds
     * the previous update's assignments.
     */
    private Map<String, AssignmentInfo> assignmentMap;
    /**
     * Jobs from the previous update, kept to compare operation histories with the next one.
     */
    private Map<String, JobInfo> jobMap;

    /**
     * Constructs a worker instance.
     *
     * @param clusterWorker Cluster worker to get assignment data from
     * @param nodeInfo Unique node data for this worker
     * @param capabilities List of different types of jobs this worker can handle
     */
    public BaseWorkerNode(
            ClusterWorker clusterWorker,
            NodeInfo nodeInfo,
            List<String> capabilities) {
        this.nodeInfo = nodeInfo;
        this.capabilities = capabilities;
        assignmentMap = new ConcurrentHashMap<>();
        jobMap = new ConcurrentHashMap<String, JobInfo>();
    }

    /**
     * See {@link WorkerNode#getNodeInfo()}.
     *
     * @return Information pertaining to this worker node
     */
    @Override
    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    /**
     * See {@link WorkerNode#handleStateChange(ConnectionState)}.
     *
     * @param newState New connection state with the cluster
     */
    @Override
    public void handleStateChange(ConnectionState newState) {
    }

    /**
     * See {@link WorkerNode#assignmentsUdpdated(List, Map)}.
     *
     * @param newAssignments New assignments for jobs
     * @param jobMap Map of jobs being handled by this worker
     */
    @Override
    public void assignmentsUdpdated(List<AssignmentInfo> newAssignments, Map<String, JobInfo> jobMap) {

        //Create a new assignment map from given list
        Map<String, AssignmentInfo> newAssignmentMap = new ConcurrentHashMap<>();
        // Job ids must not be null, because this map rejects null keys. With duplicate ids, the
        // last assignment in the list wins.
        for (AssignmentInfo assignment : newAssignments) {
            newAssignmentMap.put(assignment.getJobId(), assignment);
        }

        //Get the new and old job sets
        Set<String> newJobIds = newAssignmentMap.keySet();
        // These are key-set views, and the difference sets are views over them. They stay stable
        // because assignmentMap is only replaced after all notifications.
        Set<String> oldJobIds = assignmentMap.keySet();

        //Determine sets of jobs that have been added, removed or kept the same
        Set<String> additions = Sets.difference(newJobIds, oldJobIds);
        Set<String> deletions = Sets.difference(oldJobIds, newJobIds);
        Set<String> continuations = Sets.intersection(oldJobIds, newJobIds);

        //Detect any jobs that have been modified in the history
        Set<String> modifications = new HashSet<String>();
        // Each continuing job needs an entry in both the previous and the given job map.
        for (String continuingJob : continuations) {
            JobInfo currentJobInfo = this.jobMap.get(continuingJob);
            JobInfo newJobInfo = jobMap.get(continuingJob);
            // Only a change in operation history counts as a modification. Changes to other
            // JobInfo fields go unreported.
            if (!newJobInfo.getOperationHistory().equals(currentJobInfo.getOperationHistory())) {
                modifications.add(continuingJob);
            }
        }
        //Start any new jobs
        for (String jobId : additions) {
            // Order is starts, then stops, then modifications.
            startJob(newAssignmentMap.get(jobId), jobMap.get(jobId));
        }

        //Stop any jobs that have been removed
        for (String jobId : deletions) {
            // A removed job is described by the previous update's map.
            stopJob(assignmentMap.get(jobId), this.jobMap.get(jobId));
        }

        //Modify any jobs that have had operations applied to them
        for (String jobId : modifications) {
            // New details first, then old, so implementations can compare the two.
            modifyJob(newAssignmentMap.get(jobId), jobMap.get(jobId), assignmentMap.get(jobId), this.jobMap.get(jobId));
        }

        //Update the assignment map for future differencing
        assignmentMap = newAssignmentMap;
        this.jobMap = jobMap;
    }

    /**
     * See {@link WorkerNode#getCapabilities()}.
     *
     * @return The capabilities of this worker
     */
    @Override
    public List<String> getCapabilities() {
        return capabilities;
    }

    /**
     * Starts a new job for this worker to handle.
     * Implementations will start this job in the background and return immediately.
     *
     * @param assignmentInfo Assignment details to handle the new job
     * @param jobInfo Job details pertaining to this new job for the worker to work on
     */
    protected void startJob(AssignmentInfo assignmentInfo, JobInfo jobInfo) {
        // Base versions only log. Subclasses do the actual work.
        log.info("Job start notification: {}", assignmentInfo);
    }

    /**
     * Stops a job that this worker has been handling.
     * Implementations will stop this job in the background and return immediately.
     *
     * @param assignmentInfo Assignment details to stop
     * @param jobInfo Job details pertaining to a job for the worker to stop
     */
    protected void stopJob(AssignmentInfo assignmentInfo, JobInfo jobInfo) {
        log.info("Job stop notification: {}", assignmentInfo);
    }

    /**
     * Modifies an active job being handled by this worker.
     * Implementations will modify this job in the background and return immediately.
     *
     * @param newAssignmentInfo New assignment information from the cluster manager
     * @param newJobInfo New Job information from the cluster manager
     * @param oldAssignmentInfo Old assignment information for comparison
     * @param oldJobInfo Old Job information for comparison
     */
    protected void modifyJob(AssignmentInfo newAssignmentInfo, JobInfo newJobInfo, AssignmentInfo oldAssignmentInfo, JobInfo oldJobInfo) {
        log.info("Job modification notification: {}", newJobInfo);
    }

}
