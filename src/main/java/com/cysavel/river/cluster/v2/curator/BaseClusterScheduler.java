/*
 * Turns one ClusterState snapshot into the list of cluster operations to carry out. First it sorts
 * user commands into submits, cancels and modifications, and turns malformed commands into user
 * errors. Then it sorts every job into archive, recover, unassign, status or reassign. Next it
 * emits cancels and takes cancelled jobs off a per-worker load map. Submissions and then
 * recoveries share that mutable map: each pick goes to a random least-loaded worker and adds one
 * to its count, so later picks see earlier ones. Last come unassignments for worker entries whose
 * job is missing, and archiving of operation results. Intermediate parse objects are dropped
 * before anything is returned.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.ClusterScheduler;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.api.WorkerInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseClusterScheduler implements ClusterScheduler
{
    private static Logger log = LoggerFactory.getLogger(BaseClusterScheduler.class);

    /**
     * Builds every concrete operation emitted here, including user errors.
     */
    private final OperationsFactory operationsFactory;
    /**
     * Decides whether a finished, unassigned job is archived in this run; when it is false, no
     * operation is emitted for that job.
     */
    private final Predicate<JobInfo> jobArchiveFilter;
    /**
     * Decides which operation results get an archive operation.
     */
    private final Predicate<OperationResult> operationArchiveFilter;
    /**
     * Given a candidate worker and the submission arguments, says whether that worker may take the
     * job.
     */
    private final BiPredicate<WorkerInfo, List<String>> jobFilter;
    /**
     * Turns a "submit..." OperationInfo into an operation; what it returns goes through the same
     * class filters as the other parsed user operations.
     */
    private final Function<OperationInfo, ClusterOperation> submissionParser;

    /**
     * Uses the default archive filters, which means a 10-minute age for jobs.
     */
    public BaseClusterScheduler(OperationsFactory operationsFactory)
    {
        this(operationsFactory, new BaseJobArchiveFilter(), new BaseOperationArchiveFilter());
    }

    /**
     * Uses BaseJobFilter and a BaseSubmissionParser built from the same factory, so parsed
     * submissions and final operations come from one factory.
     */
    public BaseClusterScheduler(
            OperationsFactory operationsFactory,
            Predicate<JobInfo> jobArchiveFilter,
            Predicate<OperationResult> operationArchiveFilter)
    {
        this(operationsFactory, jobArchiveFilter, operationArchiveFilter, new BaseJobFilter(), new BaseSubmissionParser(operationsFactory));
    }

    public BaseClusterScheduler(
            OperationsFactory operationsFactory,
            Predicate<JobInfo> jobArchiveFilter,
            Predicate<OperationResult> operationArchiveFilter,
            BiPredicate<WorkerInfo, List<String>> jobFilter,
            Function<OperationInfo, ClusterOperation> submissionParser)
    {
        this.operationsFactory = operationsFactory;
        this.jobArchiveFilter = jobArchiveFilter;
        this.operationArchiveFilter = operationArchiveFilter;
        this.jobFilter = jobFilter;
        this.submissionParser = submissionParser;
    }

    @Override
    public ImmutableList<ClusterOperation> run(ClusterState state)
    {
        // Operations are appended in fixed groups: finalized user results, job results, cancels,
        // new assignments, modifications, recoveries, missing-job unassignments, then operation
        // archives; the returned list keeps that order.
        List<ClusterOperation> result = new ArrayList<>();
        // Worker ids index this map; job assignments and load-map keys are looked up in it.
        Map<String, WorkerInfo> workerMap = state.getWorkerMap();
        Map<String, JobInfo> jobMap = state.getJobMap();

        log.debug("State {}", state.toSummaryString());

        // Parse user operations
        List<ClusterOperation> userOperationResults = getUserOperationResults(state.getOperations());
        // Iterables.filter returns lazy views over userOperationResults; toCancel is iterated
        // twice below, which is consistent because that list is not changed after parsing.
        Iterable<ParsedSubmitOperation> toSchedule = Iterables.filter(userOperationResults, ParsedSubmitOperation.class);
        Iterable<ParsedCancelOperation> toCancel = Iterables.filter(userOperationResults, ParsedCancelOperation.class);
        // output conclusive results for user errors and invalid requests
        result.addAll(getFinalizedOperations(userOperationResults));

        // Parse job operations
        List<ClusterOperation> jobOperationResults = getJobOperationResults(state.getJobs(), workerMap);
        // Jobs that need a worker: unfinished unassigned jobs and jobs whose assigned worker is
        // absent from workerMap.
        Iterable<JobRecoveryOperation> toRecover = Iterables.filter(jobOperationResults, JobRecoveryOperation.class);
        // output conclusive job machine results
        result.addAll(getFinalizedOperations(jobOperationResults));

        // Generate cancel operations
        result.addAll(getCancelOperations(jobMap, workerMap, toCancel));

        // Deduct load for cancels, before scheduleing new jobs
        Map<String, Integer> workerLoad = getWorkerLoadWithCancelsAnitcipated(state, toCancel);

        // Generate job scheduling operations
        result.addAll(getNewJobOperations(workerMap, toSchedule, workerLoad));

        // Modify a job
        Iterable<JobModificationOperation> toModify = Iterables.filter(userOperationResults, JobModificationOperation.class);
        // Modifications neither read nor change workerLoad; the recovery pass that follows reuses
        // the map already raised by this run's submissions, so recovered jobs go to workers that
        // stay least loaded after scheduling.
        result.addAll(getModificationOperations(jobMap, workerMap, toModify));

        // Generate job re-assignment operations
        result.addAll(getRecoveryOperations(state, toRecover, workerMap, workerLoad));

        // Unassign worker assignments whose jobs no longer exist
        result.addAll(getMisingJobUnassignments(workerMap, jobMap));

        // Generate operation archive operations
        result.addAll(getOperationArchivingOperations(state.getOperationResults()));

        // done
        return ImmutableList.copyOf(result);
    }

    /**
     * Reads each command by its leading word, matched as a prefix, and turns it into a parse
     * object or a user error. For example "cancel j7" becomes a cancel for "j7", "modify j7"
     * becomes the error "no job modification arguments", and "status" becomes "unknown operation".
     */
    private List<ClusterOperation> getUserOperationResults(ImmutableList<OperationInfo> operations)
    {
        List<ClusterOperation> result = new ArrayList<>();

        for (OperationInfo operationInfo : operations)
        {
            String command = operationInfo.getOperation();

            // Prefix test only, so any command that starts with "submit" goes to the parser
            // without further checks here.
            if (command.startsWith("submit"))
            {
                ClusterOperation operation = submissionParser.apply(operationInfo);
                result.add(operation);
            }
            else if (command.startsWith("cancel"))
            {
                // Splits on single spaces; words after the second are ignored for cancel.
                String[] args = command.split(" ");
                if (args.length >= 2)
                    result.add(new ParsedCancelOperation(operationInfo, args[1]));
                else
                    result.add(operationsFactory.userError(operationInfo, "no job id"));
            }
            else if (command.startsWith("modify"))
            {
                // The whole token array is kept, and getModificationOperations later reads args[1]
                // as the job id, so at least three tokens are needed to get past this check.
                String[] args = command.split(" ");
                if (args.length < 2)
                    result.add(operationsFactory.userError(operationInfo, "no job id"));
                else if (args.length < 3)
                    result.add(operationsFactory.userError(operationInfo, "no job modification arguments"));
                else
                    result.add(new JobModificationOperation(operationInfo, args));
            }
            else
            {
                result.add(operationsFactory.userError(operationInfo, "unknown operation"));
            }
        }

        return result;
    }

    /**
     * Keeps an operation only if its runtime class is neither IntermediateOperation nor a subtype
     * of it, so parse objects stay internal while errors and factory operations pass through.
     */
    private ImmutableList<ClusterOperation> getFinalizedOperations(List<ClusterOperation> operations)
    {
        Iterable<ClusterOperation> filtered = Iterables.filter(operations, (op) -> {
            return !IntermediateOperation.class.isAssignableFrom(op.getClass());
        });

        return ImmutableList.copyOf(filtered);
    }

    /**
     * Sorts each job by its assignment. An unassigned job that is done is archived if the filter
     * allows it, and an unassigned job that is not done is recovered. A job assigned to a worker
     * absent from workerMap is recovered. When the worker lists the job, a done job is unassigned
     * and a running one is polled for status. When the worker does not list it, the job is
     * reassigned to that same worker.
     */
    private List<ClusterOperation> getJobOperationResults(ImmutableList<JobInfo> jobs, Map<String, WorkerInfo> workerMap)
    {
        List<ClusterOperation> result = new ArrayList<>();

        for (JobInfo job : jobs)
        {
            if (job.getAssignment() == null)
            {
                if (job.getDone())
                {
                    // When the filter is false, no operation is produced for this job in this run.
                    if (jobArchiveFilter.test(job))
                        result.add(operationsFactory.archiveJob(job));
                }
                else
                {
                    result.add(new JobRecoveryOperation(job));
                }
            }
            else
            {
                WorkerInfo assignedWorker = workerMap.get(job.getAssignment());
                if (assignedWorker == null)
                {
                    result.add(new JobRecoveryOperation(job));
                }
                else if (isWorkerAssigned(assignedWorker.getAssignments(), job.getJobId()))
                {
                    if (job.getDone())
                        result.add(operationsFactory.unassign(job, assignedWorker));
                    else
                        result.add(operationsFactory.getStatus(job));
                }
                else
                {
                    // The job names this worker but the worker does not report it, so it is sent
                    // back to that same worker rather than to a new one.
                    result.add(operationsFactory.reassign(job, assignedWorker));
                }
            }
        }

        return result;
    }

    /**
     * Linear scan comparing each assignment's job id with jobId using equals; an empty list gives
     * false.
     */
    private boolean isWorkerAssigned(List<AssignmentInfo> assignments, String jobId)
    {
        for (AssignmentInfo assignment : assignments)
            if (assignment.getJobId().equals(jobId))
                return true;

        return false;
    }

    /**
     * For each submission it keeps only capable enabled workers, picks one of the least loaded at
     * random and adds one to that worker's count in the shared map. Example: loads {a:1, b:1, c:2}
     * with all capable; the first pick is a or b, say a, which makes a 2, so the next submission
     * goes to b.
     */
    private List<ClusterOperation> getNewJobOperations(Map<String, WorkerInfo> workerMap, Iterable<ParsedSubmitOperation> toSchedule, Map<String, Integer> workerLoad)
    {
        List<ClusterOperation> result = new ArrayList<>();

        // Find appropriate workers for newly submitted jobs
        for (ParsedSubmitOperation parsedSubmitOperation : toSchedule)
        {
            // copy workerLoad filtering on capabilities
            Map<String, Integer> filteredLoad = getFilteredLoad(workerMap, workerLoad, parsedSubmitOperation.getArgs());

            // Find most idle worker
            List<String> leastLoaded = findLeastLoadedWorkers(filteredLoad);

            // Empty when no enabled worker passes jobFilter; the submission is then only logged
            // and this method emits nothing for it.
            if (leastLoaded.size() > 0)
            {
                // Assign a random among the best workers
                int randomIndex = (int)(Math.random() * leastLoaded.size());
                String workerId = leastLoaded.get(randomIndex);
                result.add(operationsFactory.assign(workerMap.get(workerId), parsedSubmitOperation.getOperation(), parsedSubmitOperation.getArgs()));

                // update worker loads
                workerLoad.put(workerId, workerLoad.get(workerId) + 1);
            }
            else
            {
                log.debug("No worker for operation: {}", parsedSubmitOperation.getOperation());
            }
        }

        return result;
    }

    /**
     * Iterates the load map's keys, so only enabled workers can appear; it builds a new map, so
     * workerLoad itself is not changed here.
     */
    private Map<String, Integer> getFilteredLoad(Map<String, WorkerInfo> workerMap, Map<String, Integer> workerLoad, List<String> args)
    {
        Map<String, Integer> result = new HashMap<>();

        for (String workerId : workerLoad.keySet())
        {
            WorkerInfo workerInfo = workerMap.get(workerId);
            if (isWorkerCapable(workerInfo, args))
                result.put(workerId, workerLoad.get(workerId));
        }

        return result;
    }

    /**
     * Delegates to jobFilter; the default BaseJobFilter returns false for a null worker or null
     * args.
     */
    private boolean isWorkerCapable(WorkerInfo workerInfo, List<String> args)
    {
        // onus is on the override to handle null values
        return this.jobFilter.test(workerInfo, args);
    }

    /**
     * A cancel for a known job becomes a factory cancel operation; an unknown id becomes a user
     * error naming that id. Two cancels for the same job produce two cancel operations.
     */
    private List<ClusterOperation> getCancelOperations(Map<String, JobInfo> jobMap, Map<String, WorkerInfo> workerMap, Iterable<ParsedCancelOperation> toCancel)
    {
        List<ClusterOperation> result = new ArrayList<>();

        for (ParsedCancelOperation parsedCancelOperation : toCancel)
        {

            JobInfo job = jobMap.get(parsedCancelOperation.getJobId());

            if (job != null)
            {
                // Also null when the job names a worker that is absent from workerMap.
                WorkerInfo worker = workerMap.get(job.getAssignment());
                result.add(operationsFactory.cancel(job, worker, parsedCancelOperation.getOperationInfo())); // worker is null for an unassigned job
            }
            else
            {
                result.add(operationsFactory.userError(parsedCancelOperation.getOperationInfo(), "No Job found: " + parsedCancelOperation.getJobId()));
            }
        }

        return result;
    }

    /**
     * Places each recovering job on a random least-loaded enabled worker, with no capability
     * filtering, and adds one to that worker's count.
     */
    private List<ClusterOperation> getRecoveryOperations(ClusterState state, Iterable<JobRecoveryOperation> toRecover, Map<String, WorkerInfo> workerMap, Map<String, Integer> workerLoad)
    {
        List<ClusterOperation> result = new ArrayList<>();

        for (JobRecoveryOperation jobToRecover : toRecover)
        {
            List<String> leastLoaded = findLeastLoadedWorkers(workerLoad);

            if (leastLoaded.size() > 0)
            {
                int randomIndex = (int)(Math.random() * leastLoaded.size());
                String workerId = leastLoaded.get(randomIndex);
                result.add(operationsFactory.recover(jobToRecover.getJob(), workerMap.get(workerId)));

                // update worker loads
                workerLoad.put(workerId, workerLoad.get(workerId) + 1);
            }
            else
            {
                // With no enabled worker, a job that still names a worker is explicitly
                // unassigned; a job with no assignment gets no operation.
                log.debug("No worker for reocvery operation: {}", jobToRecover.getJob().getJobId());
            
                // un-assign any dead workers
                if (jobToRecover.getJob().getAssignment() != null)
                    result.add(operationsFactory.unassignJob(jobToRecover.getJob()));
            }
        }

        return result;
    }

    /**
     * Checks in order whether the job exists, is not done, is assigned, its worker is in workerMap
     * and that worker lists the job; the first check that fails decides the user error, and only a
     * job passing all of them becomes a modify operation.
     */
    private Collection<? extends ClusterOperation> getModificationOperations(Map<String, JobInfo> jobMap, Map<String, WorkerInfo> workerMap, Iterable<JobModificationOperation> toModify)
    {
        List<ClusterOperation> result = new ArrayList<>();
        for (JobModificationOperation modification : toModify)
        {
            // Safe to index because the parser only creates JobModificationOperation when there
            // are at least three tokens.
            String jobId = modification.getArgs()[1];
            JobInfo job = jobMap.get(jobId);

            if (job != null)
            {
                if (job.getDone())
                {
                    result.add(operationsFactory.userError(modification.getOperationInfo(), "Job is DONE"));
                }
                else if (job.getAssignment() == null)
                {
                    result.add(operationsFactory.userError(modification.getOperationInfo(), "Job is not assigned"));
                }
                else if (! workerMap.containsKey(job.getAssignment()))
                {
                    result.add(operationsFactory.userError(modification.getOperationInfo(), "Worker assigned to job is not connected"));
                }
                else if (! isWorkerAssigned(workerMap.get(job.getAssignment()).getAssignments(), jobId))
                {
                    result.add(operationsFactory.userError(modification.getOperationInfo(), "Assigned worker does not have job on its list"));
                }
                else
                { // This is the good condition: job exists, is running, and has an assigned worker that has this job on its list
                    result.add(operationsFactory.modify(modification.getOperationInfo(), jobId));
                }
            }
            else
            {
                result.add(operationsFactory.userError(modification.getOperationInfo(), "Job not found"));
            }
        }

        return result;
    }

    /**
     * Emits an unassign for every worker assignment whose job id is not in jobMap; disabled
     * workers are checked as well.
     */
    private Collection<? extends ClusterOperation> getMisingJobUnassignments(Map<String, WorkerInfo> workerMap, Map<String, JobInfo> jobMap)
    {
        List<ClusterOperation> result = new ArrayList<>();

        // iterate workers
        for (Entry<String, WorkerInfo> workerEntry : workerMap.entrySet())
        {
            ImmutableList<AssignmentInfo> assignments = workerEntry.getValue().getAssignments();
            // Workers built without assignments have a null list and are skipped.
            if (assignments != null)
            {
                // iterate assignments
                for (AssignmentInfo assignment : assignments)
                {
                    // does job for the assignemnt exist?
                    if (! jobMap.containsKey(assignment.getJobId()))
                        result.add(operationsFactory.unassignWorker(workerEntry.getValue(), assignment.getJobId()));
                }
            }
        }

        return result;
    }

    private Collection<? extends ClusterOperation> getOperationArchivingOperations(ImmutableList<OperationResult> operationResults)
    {
        List<ClusterOperation> result = new ArrayList<>();

        for (OperationResult operationResult : operationResults)
        {
            if (operationArchiveFilter.test(operationResult))
                result.add(operationsFactory.archiveOperation(operationResult));
        }

        return result;
    }

    /**
     * The load snapshot still counts jobs about to be cancelled, so one is taken off their worker
     * for each cancel before scheduling. Example: w1 holds 3 assignments and one of its jobs is
     * cancelled, giving a load of 2. Cancels for unknown or unassigned jobs, or for workers
     * missing from the map, leave the load unchanged.
     */
    private Map<String, Integer> getWorkerLoadWithCancelsAnitcipated(ClusterState state, Iterable<ParsedCancelOperation> toCancel)
    {
        Map<String, JobInfo> jobMap = state.getJobMap();
        Map<String, Integer> workerLoad = getCurrentWokerLoad(state);

        // Calculate worker load after cancellations
        for (ParsedCancelOperation parsedCancelOperation : toCancel)
        {
            JobInfo job = jobMap.get(parsedCancelOperation.getJobId());

            if (job != null && job.getAssignment() != null)
            {
                String workerId = job.getAssignment();
                if (workerLoad.containsKey(workerId))
                    workerLoad.put(workerId, workerLoad.get(workerId) - 1);
            }
        }

        return workerLoad;
    }

    /**
     * Load is the size of each enabled worker's assignment list; disabled workers get no entry at
     * all. It is protected, so subclasses can supply another measure.
     */
    protected Map<String, Integer> getCurrentWokerLoad(ClusterState state)
    {
        Map<String, Integer> workerLoad = new HashMap<>();
        for (WorkerInfo worker : state.getWorkers())
            if (worker.getEnabled())
                workerLoad.put(worker.getWorkerId(), worker.getAssignments().size());
        return workerLoad;
    }

    /**
     * Single pass that keeps every key tied for the smallest value. For example {a:2, b:1, c:1}
     * gives b and c in HashMap iteration order, and an empty map gives an empty list.
     */
    private List<String> findLeastLoadedWorkers(Map<String, Integer> workerLoad)
    {
        int minLoad = Integer.MAX_VALUE;
        List<String> result = new ArrayList<>();
        
        for (Entry<String, Integer> entry : workerLoad.entrySet())
        {
            // Comparing against the int minLoad unboxes the Integer, so both tests compare numbers
            // rather than references.
            if (entry.getValue() < minLoad)
            {
                minLoad = entry.getValue();
                result.clear();
                result.add(entry.getKey());
            }
            else if (entry.getValue() == minLoad)
            {
                result.add(entry.getKey());
            }
        }

        return result;
    }
}
