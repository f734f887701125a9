/*
 * Drives ClusterShell's commands against v2 nodes wired by RiverClusterApp.start on a shared
 * ZooKeeper test server, and also tests leader handover, the manager's error reporting and status
 * writes that conflict. Each node gets its own Curator connection and container; the shell reads
 * text input and its printed answers are captured, while cluster state is read back through a
 * fresh ClusterObserverImpl. Containers and connections are stopped after each test.
 */
package com.cysavel.river.cluster.v2.service;

import static com.cysavel.river.cluster.v1.service.RiverZkAppTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.base.container.DefaultRiverContainer;
import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterOperation;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.ClusterWorker;
import com.cysavel.river.cluster.v2.api.JobInfo;
import com.cysavel.river.cluster.v2.api.JobStatus;
import com.cysavel.river.cluster.v2.api.ManagerObserver;
import com.cysavel.river.cluster.v2.api.NodeInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.cysavel.river.cluster.v2.curator.BaseManagerNode;
import com.cysavel.river.cluster.v2.curator.ClusterManagerImpl;
import com.cysavel.river.cluster.v2.curator.ClusterObserverImpl;
import com.cysavel.river.cluster.v2.curator.ClusterWorkerImpl;
import com.cysavel.river.cluster.v2.curator.CuratorConnection;
import com.cysavel.river.cluster.v2.curator.JsonHelper;
import com.cysavel.river.cluster.v2.shell.ClusterShell;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ClusterShell's commands against nodes started through RiverClusterApp's wiring.
 */
class RiverClusterAppTest {

    static TestingServer server;
    final List<DefaultRiverContainer> containers = new ArrayList<>();
    final List<CuratorConnection> connections = new ArrayList<>();
    /**
     * The connection made last; the shell, state reads and the managers built in the tests use it.
     */
    CuratorConnection shellConnection;
    /**
     * Set first in each test; the tests' paths place its data under /apps/<app>.
     */
    String app;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @AfterEach
    void stopNodes() {
        containers.forEach(DefaultRiverContainer::shutdown);
        connections.forEach(CuratorConnection::stop);
    }

    CuratorFramework connect() throws Exception {
        // Each call replaces shellConnection, so the last node started provides the shell's
        // connection.
        shellConnection = ClusterShell.createConnection(server.getConnectString());
        connections.add(shellConnection);
        return shellConnection.getConnection();
    }

    String node(String... capabilities) throws Exception {
        connect();
        DefaultRiverContainer container = new DefaultRiverContainer();
        RiverClusterApp.start(container, shellConnection, "", app, List.of(capabilities));
        containers.add(container);
        // The container id is what the tests compare with worker ids and job assignments.
        return container.getId();
    }

    /**
     * Runs the shell over the lines and returns its answers, one a line, after its greeting.
     */
    List<String> shell(String... lines) {
        // A closing "quit" ends the shell's loop after the given commands.
        return shellInput(String.join("\n", lines) + "\nquit\n");
    }

    List<String> shellInput(String input) {
        // System.out is swapped for a buffer so the shell's prints can be read, and restored in
        // finally even if run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        System.setOut(new PrintStream(answers, true));
        try {
            new ClusterShell().run(new ByteArrayInputStream(input.getBytes()), shellConnection, "", app);
        } finally {
            System.setOut(out);
        }
        List<String> result = new ArrayList<>(List.of(answers.toString().split("\n")));
        // The first line is the shell's greeting.
        result.remove(0);
        return result;
    }

    ClusterState state() {
        try {
            // A new observer per call reads the current state each time.
            return new ClusterObserverImpl(shellConnection, "", app).getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    JobInfo job(String jobId) {
        return state().getJobMap().get(jobId);
    }

    OperationResult result(String operationId) {
        // Gives null until the operation has a result, which lets waitFor poll for it.
        return state().getOperationResults().stream()
                .filter(r -> r.getOperationInfo().getOperationId().equals(operationId)).findFirst().orElse(null);
    }

    @Test
    void everyShellCommandAnswersAndChangesTheCluster() throws Exception {
        app = "demo";
        String etl = node("etl");
        String both = node("report", "etl");
        PrintStream err = System.err;
        ByteArrayOutputStream logs = new ByteArrayOutputStream();
        // Logs go to System.err and are captured to find the worker's modification log line.
        System.setErr(new PrintStream(logs, true));
        try {
            // the capability decides, then the load
            assertEquals(List.of("Job submitted. Operation ID: OP-DEMO-1"), shell("submit-job report r=1"));
            waitFor("report job on the worker that can do it", () -> job("DEMO-1") != null);
            assertEquals(both, job("DEMO-1").getAssignment());
            assertEquals("Assigned to " + both, result("OP-DEMO-1").getResult());
            shell("submit-job etl a=1");
            waitFor("etl job assigned", () -> job("DEMO-2") != null);
            assertEquals(etl, job("DEMO-2").getAssignment());

            // The status update answers at once with no operation id, while the modification
            // becomes OP-DEMO-3; operation ids also count modifications, so they run ahead of job
            // ids.
            assertEquals(List.of("Job status updated", "Modification submitted. Operation ID: OP-DEMO-3"),
                    shell("update-job-status DEMO-2 half-done", "modify-job DEMO-2 a=2"));
            assertEquals("half-done", job("DEMO-2").getStatusHistory().get(0).getStatusDetail());
            waitFor("modification reaches the worker", () -> logs.toString().contains("BaseWorkerNode - Job modification notification"));
            assertEquals("Job modification initiated", result("OP-DEMO-3").getResult());

            // Force-finishing takes DEMO-2 off etl's assignment list.
            assertEquals(List.of("Job marked finished"), shell("force-finish-job DEMO-2"));
            waitFor("finished job unassigned", () -> job("DEMO-2").getAssignment() == null);
            assertTrue(state().getWorkerMap().get(etl).getAssignments().isEmpty());

            shell("cancel-job DEMO-2", "cancel-job DEMO-1");
            // The two cancels become OP-DEMO-4 and OP-DEMO-5.
            waitFor("both cancels done", () -> result("OP-DEMO-4") != null && result("OP-DEMO-5") != null);
            assertEquals("Removed from " + both, result("OP-DEMO-5").getResult());
            assertTrue(job("DEMO-1").getDone());
            assertTrue(state().getWorkerMap().get(both).getAssignments().isEmpty());

            // Archived jobs and operations drop out of the state the observer reads.
            assertEquals(List.of("Job archived", "Operation archived"), shell("archive-job DEMO-2", "archive-operation OP-DEMO-4"));
            assertNull(job("DEMO-2"));
            assertNull(result("OP-DEMO-4"));

            assertEquals(List.of("Worker disabled", "Job submitted. Operation ID: OP-DEMO-6"),
                    shell("disable-worker " + both, "submit-job report r=2"));
            // With the only report worker disabled, the job stays queued: after three scheduling
            // intervals one operation is still pending.
            Thread.sleep(3 * RiverClusterApp.SCHEDULING_INTERVAL_SECONDS * 1000);
            assertEquals(1, state().getOperations().size());
            assertEquals(List.of("Worker enabled"), shell("enable-worker " + both));
            waitFor("queued job assigned once its worker is enabled", () -> job("DEMO-3") != null);
            assertEquals(both, job("DEMO-3").getAssignment());

            shell("submit-job etl b=1");
            waitFor("etl job assigned", () -> job("DEMO-4") != null);
            assertEquals(etl, job("DEMO-4").getAssignment());
            // The shell asks for confirmation and "REASSIGN" answers it; the result is the last
            // line printed.
            List<String> reassign = shell("reassign-job DEMO-4 " + both, "REASSIGN");
            assertEquals("Job DEMO-4 reassigned to worker " + both, reassign.get(reassign.size() - 1));
            assertEquals(both, job("DEMO-4").getAssignment());

            // No node lists video, so OP-DEMO-8 is still pending when it is cancelled.
            assertEquals(List.of("Job submitted. Operation ID: OP-DEMO-8", "Operation cancelled"),
                    shell("submit-job video v=1", "cancel-operation OP-DEMO-8"));
            assertTrue(shell("show-operation-result OP-DEMO-1").get(0).startsWith("Result: Assigned to " + both + ". Detais: "));

            List<String> status = shell("status");
            assertTrue(status.contains("    DEMO-3 -> " + both + " : - ('submit report r=2')"), status.toString());
            String json = shell("status json").get(0);
            // DEMO-1, DEMO-3 and DEMO-4 remain after DEMO-2 was archived, which gives three jobs.
            assertEquals(3, JsonHelper.getJsonMapper().readTree(json).get("jobs").size());

            // Each command with a missing argument answers with its own message instead of
            // throwing.
            assertEquals(List.of("No job id", "No worker id", "No operation id", "Unknown command : frobnicate"),
                    shell("cancel-job", "reassign-job DEMO-3", "archive-operation", "frobnicate"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void anotherManagerTakesTheLeadWhenTheLeaderStops() throws Exception {
        app = "lead";
        String first = node();
        String second = node();
        waitFor("a leader", () -> state().getLeader() != null);
        String leader = state().getLeader().getNodeId();
        // containers holds nodes in creation order, so index 0 is first.
        containers.get(leader.equals(first) ? 0 : 1).shutdown();
        String other = leader.equals(first) ? second : first;
        waitFor("the other leads", () -> other.equals(state().getLeader().getNodeId()));
    }

    @Test
    void statusShowsManagersBeforeALeaderIsElectedAndInputMayEndWithoutQuit() throws Exception {
        app = "unled";
        CuratorFramework client = connect();
        // Creates the worker path and one manager znode by hand, so no manager runs and no leader
        // is elected. The input ends without quit.
        client.create().creatingParentsIfNeeded().forPath("/apps/unled/worker");
        client.create().creatingParentsIfNeeded().forPath("/apps/unled/manager/m1",
                JsonHelper.getJsonMapper().writeValueAsBytes(new NodeInfo("m1", null)));
        List<String> status = shellInput("status\n");
        assertTrue(status.contains("managers: m1"), status.toString());
        // Two NodeInfo values with the same fields must be equal with equal hashes, as the set
        // lookup shows.
        assertTrue(new HashSet<>(List.of(new NodeInfo("m1", null))).contains(new NodeInfo("m1", null)));
    }

    @Test
    void managerReportsAFailedOperationAndClosingEndsItsLeadership() throws Exception {
        app = "closed";
        connect().create().creatingParentsIfNeeded().forPath("/apps/closed/worker");
        ClusterManager manager = new ClusterManagerImpl(shellConnection, "", app);
        // The scheduler function below hands back only this operation, which throws.
        ClusterOperation failing = () -> {
            throw new NullPointerException();
        };
        BaseManagerNode node = new BaseManagerNode(manager, new ClusterObserverImpl(shellConnection, "", app),
                new NodeInfo("m1", null), state -> ImmutableList.of(failing));
        List<Optional<String>> errors = new ArrayList<>();
        node.addObserver(new ManagerObserver() {
            public void onLeadershipStart() {
            }

            public void onLeadershipEnd() {
            }

            public void beforeClusterOperation(ClusterOperation operation) {
            }

            public void afterClusterOperation(ClusterOperation operation, Optional<String> error) {
                errors.add(error);
            }
        });
        node.start();
        waitFor("leads", node::isLeader);
        node.manageJobs();
        // The observer receives the exception's class name as the error of the operation that
        // threw.
        assertEquals(List.of(Optional.of("java.lang.NullPointerException")), errors);

        // Closing the manager ends the node's leadership.
        manager.close();
        waitFor("leadership ended", () -> !node.isLeader());
    }

    @Test
    void statusUpdateRefusesToOverwriteAChangeMadeSinceItsRead() throws Exception {
        app = "raced";
        CuratorFramework client = connect();
        ObjectMapper json = JsonHelper.getJsonMapper();
        String jobPath = "/apps/raced/job/current/RACED-1";
        JobInfo job = new JobInfo("RACED-1", null, List.of("etl"), List.of(), List.of(), false);
        // The function passed in receives the operation history, rewrites the job as done in the
        // meantime and returns the history unchanged.
        ClusterWorker worker = new ClusterWorkerImpl(shellConnection, "", app, history -> {
            try {
                // another writer finishes the job in the meantime
                client.setData().forPath(jobPath, json.writeValueAsBytes(new JobInfo("RACED-1", null,
                        job.getArgs(), job.getStatusHistory(), job.getOperationHistory(), true)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return history;
        });
        client.create().forPath(jobPath, json.writeValueAsBytes(job));

        // The status write carries the version read before the other write, so it fails with
        // BadVersionException and the done flag set by the other writer stays.
        assertThrows(KeeperException.BadVersionException.class,
                () -> worker.updateStatus("RACED-1", new JobStatus(Instant.now(), "half-done")));
        assertTrue(json.readValue(client.getData().forPath(jobPath), JobInfo.class).getDone());
    }
}
