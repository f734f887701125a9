/*
 * Checks that BaseWorkerNode compares each new assignment list with the one before and calls
 * startJob, stopJob or modifyJob for the difference. An anonymous subclass records each call as a
 * string, so the test reads back which jobs were started, stopped or modified and in what order.
 * The node is built with a null first argument and an empty list.
 */
package com.cysavel.river.cluster.v2.curator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cysavel.river.cluster.v2.api.AssignmentInfo;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BaseWorkerNodeTest {

    final List<String> calls = new ArrayList<>();
    final BaseWorkerNode node = new BaseWorkerNode(null, new NodeInfo("w", null), List.of()) {
        @Override
        protected void startJob(AssignmentInfo assignmentInfo, JobInfo jobInfo) {
            calls.add("start " + jobInfo.getJobId());
        }

        @Override
        protected void stopJob(AssignmentInfo assignmentInfo, JobInfo jobInfo) {
            calls.add("stop " + jobInfo.getJobId());
        }

        @Override
        protected void modifyJob(AssignmentInfo newAssignment, JobInfo newJob, AssignmentInfo oldAssignment, JobInfo oldJob) {
            // Records both operation history sizes, so "modify 1 from 0" shows that the old job
            // comes from the previous update.
            calls.add("modify " + newJob.getOperationHistory().size() + " from " + oldJob.getOperationHistory().size());
        }
    };

    static JobInfo job(String id, OperationResult... history) {
        return new JobInfo(id, "w", List.of("submit", "etl"), List.of(), List.of(history), false);
    }

    static AssignmentInfo assignment(String jobId) {
        return new AssignmentInfo(jobId, "w", Instant.EPOCH);
    }

    @Test
    void toldOfStartsModificationsAndStopsWithTheJobsItHad() {
        // The first update lists J1 and J2, so both are started.
        node.assignmentsUdpdated(List.of(assignment("J1"), assignment("J2")), Map.of("J1", job("J1"), "J2", job("J2")));
        OperationResult modification = new OperationResult(Instant.now(), new OperationInfo("OP-1", Instant.now(), "modify J1 x", "t"),
                null, "Job modification initiated");
        // The second drops J2 and gives J1 one new operation result, which should stop J2 and
        // modify J1.
        node.assignmentsUdpdated(List.of(assignment("J1")), Map.of("J1", job("J1", modification)));
        // The start order is not fixed, so the first two calls are sorted before the comparison.
        assertEquals(List.of("start J1", "start J2"), calls.subList(0, 2).stream().sorted().toList());
        // The stop of J2 is expected before J1's modification.
        assertEquals(List.of("stop J2", "modify 1 from 0"), calls.subList(2, calls.size()));
    }
}
