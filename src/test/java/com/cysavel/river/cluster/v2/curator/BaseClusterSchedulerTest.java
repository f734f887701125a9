/*
 * Unit-tests one scheduling pass of BaseClusterScheduler with no ZooKeeper. A ClusterState is
 * built from plain job, worker and operation infos, and the OperationsFactory is a dynamic proxy
 * that returns no-op operations. Each operation's toString records the factory method's name and
 * its arguments' ids. Each test compares these strings in pass order, so the scheduler's choices
 * of worker, its ordering and its error texts are asserted without running anything.
 */
package com.cysavel.river.cluster.v2.curator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.WorkerInfo;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules of one scheduling pass, read off the operations it asks an OperationsFactory for.
 */
class BaseClusterSchedulerTest {

    /**
     * Each operation the factory builds is described by the factory method's name and the ids of
     * its arguments.
     */
    static final OperationsFactory factory = (OperationsFactory) Proxy.newProxyInstance(
            OperationsFactory.class.getClassLoader(), new Class<?>[] { OperationsFactory.class },
            (proxy, method, args) -> {
                // A null argument gives "-" and an argument of an unknown type is left out, so
                // cancelling unassigned J3 for OP-3 reads "cancel J3 - OP-3".
                String description = method.getName() + Arrays.stream(args).map(BaseClusterSchedulerTest::id)
                        .filter(s -> s != null).map(s -> " " + s).collect(Collectors.joining());
                // execute does nothing, so a pass's operations are only described, never applied.
                return new ClusterOperation() {
                    @Override
                    public void execute() {
                    }

                    @Override
                    public String toString() {
                        return description;
                    }
                };
            });

    static String id(Object arg) {
        if (arg == null) {
            return "-";
        } else if (arg instanceof WorkerInfo) {
            return ((WorkerInfo) arg).getWorkerId();
        } else if (arg instanceof JobInfo) {
            return ((JobInfo) arg).getJobId();
        } else if (arg instanceof OperationInfo) {
            return ((OperationInfo) arg).getOperationId();
        }
        // Strings are kept as they are, which puts error messages into the descriptions; any other
        // type gives null and is dropped.
        return arg instanceof String ? (String) arg : null;
    }

    static WorkerInfo worker(String id, boolean enabled, List<String> capabilities, String... jobIds) {
        List<AssignmentInfo> assignments = new ArrayList<>();
        for (String jobId : jobIds) {
            // Each listed job id becomes an assignment to this worker, which is what the scheduler
            // counts as its load.
            assignments.add(new AssignmentInfo(jobId, id, Instant.now()));
        }
        return new WorkerInfo(id, null, capabilities, assignments, enabled);
    }

    static JobInfo job(String id, String assignment, boolean done) {
        // Every test job carries the args "submit" and "etl" and no statuses or operation results.
        return new JobInfo(id, assignment, List.of("submit", "etl"), List.of(), List.of(), done);
    }

    static OperationInfo op(String id, String operation) {
        return new OperationInfo(id, Instant.now(), operation, "test");
    }

    /**
     * The pass's operations, less the status reads of running jobs.
     */
    static List<String> run(List<JobInfo> jobs, List<WorkerInfo> workers, OperationInfo... operations) {
        // Only jobs, workers and operations are filled in; the other lists are empty and the last
        // argument is null.
        ClusterState state = new ClusterState(jobs, List.of(), workers, List.of(operations), List.of(), null);
        return new BaseClusterScheduler(factory).run(state).stream().map(Object::toString)
                .filter(s -> !s.startsWith("getStatus")).collect(Collectors.toList());
    }

    @Test
    void newJobGoesToTheLeastLoadedEnabledWorkerThatCanDoIt() {
        List<WorkerInfo> workers = List.of(
                worker("busy", true, List.of("etl"), "J1"),
                worker("reports", true, List.of("report")),
                worker("anything", true, List.of(), "J2"),
                worker("disabled", false, List.of("etl")),
                worker("free", true, List.of("etl")));
        // reports lacks etl and disabled is off; busy and anything each hold one job while free
        // holds none, so free gets the job.
        assertEquals(List.of("assign free OP-1"),
                run(List.of(job("J1", "busy", false), job("J2", "anything", false)), workers, op("OP-1", "submit etl x")));
    }

    @Test
    void cancelsFreeLoadForTheSamePassAndNeedNoWorker() {
        List<WorkerInfo> workers = List.of(worker("a", true, List.of("etl"), "J1"), worker("b", true, List.of("etl"), "J2"));
        List<JobInfo> jobs = List.of(job("J1", "a", false), job("J2", "b", false), job("J3", null, true));
        // Cancelling J1 frees a's only job before the submit is placed, so OP-2 goes to a over b,
        // which still holds J2. The cancels come first in the result, then the user error for the
        // missing J9, then the assignment.
        assertEquals(List.of("cancel J1 a OP-1", "cancel J3 - OP-3", "userError OP-4 No Job found: J9", "assign a OP-2"),
                run(jobs, workers, op("OP-1", "cancel J1"), op("OP-2", "submit etl x"), op("OP-3", "cancel J3"),
                        op("OP-4", "cancel J9")));
    }

    @Test
    void jobWithoutALiveWorkerIsRecoveredOrElseUnassigned() {
        List<JobInfo> jobs = List.of(job("J1", "gone", false), job("J2", null, false), job("J3", "b", false),
                job("J4", "b", false));
        List<WorkerInfo> workers = List.of(worker("a", true, List.of("report")), worker("b", true, List.of("etl"), "J3", "J4"),
                worker("c", false, List.of()));
        // J1's worker is gone and J2 has none. a holds no jobs while b holds two and c is
        // disabled, so both go to a, though a lists only report.
        assertEquals(List.of("recover J1 a", "recover J2 a"), run(jobs, workers));
        // With only disabled c, J1 loses its missing worker, while J2, already unassigned, gets no
        // operation.
        assertEquals(List.of("unassignJob J1"), run(jobs.subList(0, 2), List.of(worker("c", false, List.of()))));
    }

    @Test
    void modificationIsRefusedUnlessTheAssignedWorkerHasTheJob() {
        List<JobInfo> jobs = List.of(job("DONE", "a", true), job("FREE", null, false), job("LOST", "gone", false),
                job("ELSEWHERE", "a", false), job("OK", "a", false));
        List<WorkerInfo> workers = List.of(worker("a", true, List.of(), "DONE", "OK"));
        // Each job is in a different state, so each modification fails for its own reason except
        // OK, which a holds and which is not done.
        List<String> operations = run(jobs, workers, op("OP-1", "modify DONE x=1"), op("OP-2", "modify FREE x=1"),
                op("OP-3", "modify LOST x=1"), op("OP-4", "modify ELSEWHERE x=1"), op("OP-5", "modify OK x=1"),
                op("OP-6", "modify NONE x=1"));
        // Each failed modification gives one userError, and OK alone becomes a modify operation.
        assertEquals(List.of("userError OP-1 Job is DONE", "userError OP-2 Job is not assigned",
                "userError OP-3 Worker assigned to job is not connected",
                "userError OP-4 Assigned worker does not have job on its list", "modify OP-5 OK", "userError OP-6 Job not found"),
                operations.stream().filter(o -> o.startsWith("userError") || o.startsWith("modify")).collect(Collectors.toList()));
    }

    @Test
    void malformedOperationsAreUserErrors() {
        // OP-5 gives a size that is not a number, while OP-7's "-n 3" parses, so only OP-7 is
        // assigned.
        List<String> operations = run(List.of(), List.of(worker("a", true, List.of())), op("OP-1", "frobnicate"),
                op("OP-2", "cancel"), op("OP-3", "modify J1"), op("OP-4", "submit"), op("OP-5", "submit etl -n abc x"),
                op("OP-6", "submit -z etl x"), op("OP-7", "submit etl -n 3 x"));
        assertEquals(List.of("userError OP-1 unknown operation", "userError OP-2 no job id",
                "userError OP-3 no job modification arguments", "userError OP-4 no job specification",
                "userError OP-5 job size is not a number: abc", "userError OP-6 Unrecognized option: -z", "assign a OP-7"),
                operations);
    }
}
