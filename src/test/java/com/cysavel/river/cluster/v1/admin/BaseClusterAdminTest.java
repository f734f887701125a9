/*
 * Tests the v1 cluster admin API against an in-process ZooKeeper test server, with two nodes in
 * the group "admin" and the admin built on node a's client. All tests share these static nodes, so
 * each test that adds a job cancels it before it ends. The admin's answers are checked against
 * what the nodes' probes record: which worker holds a job, and the START and STOP events that
 * admin calls cause. Setup waits until the workers are registered, so no test submits a job before
 * a worker exists to take it.
 */
package com.cysavel.river.cluster.v1.admin;

import static com.cysavel.river.cluster.v1.service.RiverZkAppTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavel.river.cluster.v1.event.ClusteredJobStateEvent;
import com.cysavel.river.cluster.v1.impl.ZkAppGroup;
import com.cysavel.river.cluster.v1.event.ClusteredJobStateEvent.JobEventType;
import com.cysavel.river.cluster.v1.service.RiverZkAppTest.Node;

import java.util.List;
import java.util.Properties;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseClusterAdminTest {

    static TestingServer server;
    static Node a;
    static Node b;
    static ClusterAdmin admin;

    @BeforeAll
    static void start() throws Exception {
        server = new TestingServer();
        a = new Node(server, "admin");
        b = new Node(server, "admin");
        admin = new BaseClusterAdmin(a.zC);
        // The two dispatchers' views are summed and compared with two, so the check holds when one
        // dispatcher lists both workers. waitFor polls for up to about 20 seconds.
        waitFor("both workers seen", () -> a.probe.dispatcher.getWorkers().size() + b.probe.dispatcher.getWorkers().size() == 2);
    }

    @AfterAll
    static void stop() throws Exception {
        // Each node's container is shut down before its client is closed, and the server goes
        // last.
        for (Node node : List.of(a, b)) {
            node.container.shutdown();
            node.zC.close();
        }
        server.close();
    }

    /**
     * Falls back to b whenever a's worker does not hold the job, so a job held by neither node
     * also gives b.
     */
    static Node runner(String jobId) {
        return a.probe.worker.getJobs().containsKey(jobId) ? a : b;
    }

    /**
     * The probe's poll gives null after 20 seconds without an event, and the test then fails at
     * getType.
     */
    static ClusteredJobStateEvent next(Node node, JobEventType type) throws InterruptedException {
        ClusteredJobStateEvent event = node.probe.next();
        assertEquals(type, event.getType());
        return event;
    }

    @Test
    void listsTheGroupAndItsJobs() throws Exception {
        String jobId = admin.addJob("admin", "count words", null);
        // Job status is compared as a string, so waitFor keeps polling until the admin reads
        // "RUNNING".
        waitFor("job running", () -> "RUNNING".equals(admin.getJobStatus("admin", jobId)));
        Node runner = runner(jobId);
        next(runner, JobEventType.START);

        assertTrue(admin.getGroups().contains("admin"));
        List<String> managers = admin.getManagers("admin");
        assertEquals(2, managers.size());
        // The leader is the manager id that sorts first.
        assertEquals(managers.stream().sorted().findFirst().get(), admin.getLeader("admin"));
        assertEquals(2, admin.getWorkers("admin").size());
        assertTrue(admin.getJobs("admin").contains(jobId));
        // The assignee is compared by suffix with the worker's node id, not for equality.
        assertTrue(admin.getAssignee("admin", jobId).endsWith(runner.probe.worker.getNodeId()));
        // Cancelling here removes the job so the other tests see a group without it.
        admin.cancelJob("admin", jobId);
        next(runner, JobEventType.STOP);
    }

    @Test
    void commandsReachTheWorkers() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("priority", "high");
        String jobId = admin.addJob("admin", "render scene", properties);
        waitFor("job running", () -> "RUNNING".equals(admin.getJobStatus("admin", jobId)));
        Node from = runner(jobId);
        // The node that does not run the job, which becomes the reassignment target.
        Node to = from == a ? b : a;
        assertEquals("render scene", next(from, JobEventType.START).getJob().getDetails());
        String fromWorker = admin.getAssignee("admin", jobId);
        // The target worker is whichever listed worker is not the current assignee.
        String toWorker = admin.getWorkers("admin").stream().filter(w -> !w.equals(fromWorker)).findFirst().get();

        assertTrue(admin.reassignJob("admin", jobId, fromWorker, toWorker));
        assertEquals(jobId, next(from, JobEventType.STOP).getJobId());
        assertEquals(jobId, next(to, JobEventType.START).getJob().getId());
        // A second identical reassignment gives false, because fromWorker no longer holds the job.
        assertFalse(admin.reassignJob("admin", jobId, fromWorker, toWorker));

        // Stopping removes the assignee but keeps the job in the group's list, while cancelling
        // below removes it.
        assertTrue(admin.stopJob("admin", jobId));
        assertEquals(jobId, next(to, JobEventType.STOP).getJobId());
        assertNull(admin.getAssignee("admin", jobId));
        assertTrue(admin.getJobs("admin").contains(jobId));

        assertTrue(admin.cancelJob("admin", jobId));
        assertFalse(admin.getJobs("admin").contains(jobId));
    }

    @Test
    void readsAndWritesProperties() {
        // A group's properties carry the protocol version it was set up with.
        assertEquals(ZkAppGroup.PROTOCOL_VERSION, admin.getGroupProperties("admin").getProperty("cloud.protocol.version"));
        String worker = admin.getWorkers("admin").get(0);
        assertEquals("admin", admin.getWorkerProperties("admin", worker).getProperty("group"));
        String manager = admin.getManagers("admin").get(0);
        // A manager starts with no properties, while a worker's properties name its group.
        assertTrue(admin.getManagerProperties("admin", manager).isEmpty());

        Properties properties = new Properties();
        properties.setProperty("owner", "ops");
        // Each setter gives true on success, and the reads that follow see the new "owner" value
        // at all three levels.
        assertTrue(admin.setGroupProperties("admin", properties));
        assertTrue(admin.setWorkerProperties("admin", worker, properties));
        assertTrue(admin.setManagerProperties("admin", manager, properties));
        assertEquals("ops", admin.getGroupProperties("admin").getProperty("owner"));
        assertEquals("ops", admin.getWorkerProperties("admin", worker).getProperty("owner"));
        assertEquals("ops", admin.getManagerProperties("admin", manager).getProperty("owner"));
    }

    @Test
    void aGroupThatDoesNotExistGivesNullOrFalse() {
        // Lookups on a missing group give null and updates give false, without throwing.
        assertNull(admin.getJobs("none"));
        assertNull(admin.getAssignee("none", "j"));
        assertNull(admin.addJob("none", "x", null));
        assertFalse(admin.cancelJob("none", "j"));
        assertNull(admin.getGroupProperties("none"));
        assertFalse(admin.setGroupProperties("none", new Properties()));
    }
}
