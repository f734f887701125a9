/*
 * Immutable snapshot of cluster state. Its main derived output is toSummaryString, a multi-line
 * text report of managers, workers, jobs, queued operations and executed operations. The
 * constructor copies each list into an ImmutableList, so later changes to the caller's lists do
 * not show up here. getJobMap and getWorkerMap index jobs and workers by id.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * Contains information about cluster state: the jobs, the workers registered
 * for jobs processing, the managers, the queued and executed operations
 * and the current leader.
 */
public class ClusterState {

    private final ImmutableList<JobInfo> jobs;
    private final ImmutableList<WorkerInfo> workers;
    private final ImmutableList<NodeInfo> managers;
    private final ImmutableList<OperationInfo> operations;
    private final ImmutableList<OperationResult> operationResults;
    private final NodeInfo leader;

    /**
     * The arguments come in the order jobs, managers, workers. ImmutableList.copyOf throws
     * NullPointerException on a null list or a null element. leader is kept as given and may be
     * null.
     */
    public ClusterState(List<JobInfo> jobs, List<NodeInfo> managers, List<WorkerInfo> workers,
                        List<OperationInfo> operartions, List<OperationResult> operationResults, NodeInfo leader) {
        this.jobs = ImmutableList.copyOf(jobs);
        this.managers = ImmutableList.copyOf(managers);
        this.workers = ImmutableList.copyOf(workers);
        this.operations = ImmutableList.copyOf(operartions);
        this.operationResults = ImmutableList.copyOf(operationResults);
        this.leader = leader;
    }

    public ImmutableList<JobInfo> getJobs() {
        return jobs;
    }

    public ImmutableList<NodeInfo> getManagers() {
        return managers;
    }

    public List<WorkerInfo> getWorkers() {
        return workers;
    }

    public ImmutableList<OperationInfo> getOperations() {
        return operations;
    }

    public ImmutableList<OperationResult> getOperationResults() {
        return operationResults;
    }

    public NodeInfo getLeader() {
        return leader;
    }

    /**
     * Leaves out operationResults, which only toSummaryString reports.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("jobs", jobs)
                .add("workers", workers)
                .add("operations", operations)
                .add("managers", managers)
                .add("leader", leader)
                .toString();
    }

    public String toSummaryString() {
        // Built first so each job line can flag an assigned worker that is missing from the
        // registered workers.
        Map<String, WorkerInfo> workerMap = getWorkerMap();

        StringBuilder buffer = new StringBuilder();
        buffer.append("\nmanagers: ");
        // The leader is matched by node id and marked with an asterisk: managers m1, m2 with
        // leader m2 print as m1, m2*. A null leader marks none.
        buffer.append(Joiner.on(", ").join(Iterables.transform(managers,
            n -> leader != null && n.getNodeId().equals(leader.getNodeId()) ?
            n.getNodeId() + "*" : n.getNodeId()
        )));

        buffer.append("\nworkers: ");
        buffer.append(Joiner.on(", ").join(Iterables.transform(workers,
            w -> getWorkerString(w)
        )));

        buffer.append("\njobs: \n");
        for (JobInfo jobInfo : jobs) {
            String workerId = jobInfo.getAssignment();
            // Args are joined with spaces and cut to 40 characters; a job with no args prints ''.
            String args = Joiner.on(" ").join(jobInfo.getArgs());
            args = args.substring(0, Math.min(40, args.length()));
            buffer.append("    ");
            // Status is the detail of the last history entry, cut to 40 characters, or - when the
            // history is empty.
            String status = "-";
            if (jobInfo.getStatusHistory().size() > 0) {
                JobStatus lastHistory = jobInfo.getStatusHistory().get(jobInfo.getStatusHistory().size() - 1);
                status = lastHistory.getStatusDetail();
                status = status.substring(0, Math.min(40, status.length()));
            }
            String runStatus = jobInfo.getDone() ? "DONE" : "";
            if (workerId != null) {
                String workerSuffix = "";
                if (!workerMap.containsKey(workerId)) workerSuffix = "(|)";
                // E.g. done job j1 on w1 with status ok and args a b prints j1 DONE-> w1 : ok ('a
                // b'); when the job is not done it prints j1 -> w1 : ok ('a b').
                buffer.append(String.format("%s %s-> %s%s : %s ('%s')",
                    jobInfo.getJobId(), runStatus, workerId, workerSuffix, status, args));
            } else {
                // An unassigned job that is not done, with no history and no args, prints j1
                // NotAssigned : - ('').
                buffer.append(String.format("%s %s NotAssigned : %s ('%s')",
                    jobInfo.getJobId(), runStatus, status, args));
            }
            buffer.append("\n");
        }

        buffer.append("operation queue:\n");
        for (OperationInfo operationInfo : operations) {
            // Timestamps are shown in the system default time zone, without an offset.
            buffer.append(String.format("    %s: %s - %s %s\n",
                operationInfo.getOperationId(),
                operationInfo.getSource(),
                DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                    operationInfo.getTimestamp().atZone(ZoneId.systemDefault())
                ),
                operationInfo.getOperation()));
        }

        buffer.append("executed operations:\n");
        for (OperationResult operationResult : operationResults) {
            OperationInfo operationInfo = operationResult.getOperationInfo();
            // A result without job info prints an empty job id.
            String jobId = operationResult.getJobInfo() != null ? operationResult.getJobInfo().getJobId() : "";
            buffer.append(String.format("    %s: %s - %s %s - %s %s %s\n",
                operationInfo.getOperationId(),
                operationInfo.getSource(),
                DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                    operationInfo.getTimestamp().atZone(ZoneId.systemDefault())
                ),
                operationInfo.getOperation(),
                DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(
                    operationResult.getTimestamp().atZone(ZoneId.systemDefault())
                ),
                operationResult.getResult(),
                jobId));
        }

        return buffer.toString();
    }

    private String getWorkerString(WorkerInfo w) {
        // A worker whose capabilities are null or empty prints as w1[all]; a disabled worker gets
        // (!) after its id, e.g. w2(!)[all].
        return String.format("%s%s%s",
            w.getWorkerId(),
            w.getEnabled() ? "" : "(!)",
            w.getCapabilities() != null && w.getCapabilities().size() > 0 ? w.getCapabilities() : "[all]"
        );
    }

    /**
     * Keeps list order; build throws IllegalArgumentException if two jobs share an id.
     */
    public Map<String, JobInfo> getJobMap() {
        ImmutableMap.Builder<String, JobInfo> mapBuilder = ImmutableMap.builder();
        for (JobInfo jobInfo: jobs) {
            mapBuilder.put(jobInfo.getJobId(), jobInfo);
        }
        return mapBuilder.build();
    }

    /**
     * Follows the same duplicate rule as getJobMap; because toSummaryString calls this method,
     * duplicate worker ids make the report throw too.
     */
    public Map<String, WorkerInfo> getWorkerMap() {
        ImmutableMap.Builder<String, WorkerInfo> mapBuilder = ImmutableMap.builder();
        for (WorkerInfo workerInfo : workers) {
            mapBuilder.put(workerInfo.getWorkerId(), workerInfo);
        }
        return mapBuilder.build();
    }
}
