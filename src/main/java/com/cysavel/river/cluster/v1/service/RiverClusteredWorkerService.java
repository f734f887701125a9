/*
 * Runs a worker node in a group through ZkClient and republishes the node's job callbacks as
 * ClusteredJobStateEvent START, STOP and MODIFY events. start registers the service as a session
 * watcher, then builds and starts a worker through createWorkerNode, which stores it in zkWorker.
 * Session loss stops the worker and arms inRecovery, and the next session-up builds a new worker
 * under a fresh instance id. A Zk failure stops the worker without arming recovery.
 */
package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.event.ClusteredJobStateEvent;
import com.cysavel.river.cluster.v1.impl.ZkAppGroup;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkSessionWatcher;
import com.cysavel.river.cluster.v1.impl.ZkWorkerNode;
import com.cysavel.river.core.RiverContext;

import java.text.ParseException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class RiverClusteredWorkerService extends BaseRiverService implements ZkSessionWatcher, ClusteredWorkerMXBean {
    private final static String WORKER_PREFIX = "w";
    private final ZkClient zC;
    private ZkWorkerNode zkWorker;
    private ZkAppGroup group;
    private String nodeId;
    /**
     * Starts at 10, so for container C1 the worker instance ids run 10wC1, 11wC1 and so on.
     */
    private int instanceCount = 10;
    private AtomicBoolean inRecovery = new AtomicBoolean(false);

    public RiverClusteredWorkerService(String id, ZkClient zC, String groupName) {
        super(id);
        this.zC = zC;
        this.group = zC.getGroup(groupName);
    }

    public String getNodeId() { return nodeId; }

    public String getGroup() {
        return group.getName();
    }

    @Override
    public void init(RiverContext riverContext) {
        super.init(riverContext);
        // Must run before start, because instance ids are built from nodeId.
        this.nodeId = WORKER_PREFIX + riverContext.getContainer().getId();
    }

    @Override
    public Map<String, Job> getJobs() {
        // Reads from the most recently created worker; zkWorker stays null until start.
        return zkWorker.getJobs();
    }

    @Override
    public void start() {
        zC.addSessionWatcher(getId(), this);
        createAndStartWorker();
        // Set even if the worker failed to start, because start errors are logged and not
        // rethrown.
        setReady(true);
    }

    @Override
    public void stop() {
        setReady(false);
        // The null check lets stop run even if start was never called.
        if (zkWorker != null)
            zkWorker.stop();
    }

    @Override
    public void onSessionUp() {
        // Only the first session-up after onSessionDown rebuilds the worker; clearing the flag
        // atomically keeps repeated notifications from creating two workers.
        if (inRecovery.compareAndSet(true, false)) {
            createAndStartWorker();
        }
    }

    @Override
    public void onSessionDown() {
        inRecovery.set(true);
        // The old worker is stopped here; when the session returns it is replaced, not restarted.
        this.zkWorker.stop();
    }

    @Override
    public void onZkFailure() {
        // Leaves recovery disarmed, so no new worker is created after a failure.
        inRecovery.set(false);
        this.zkWorker.stop();
    }

    private void createAndStartWorker() {
        String instanceId = String.format("%d%s", instanceCount++, nodeId);
        // Assigns zkWorker as a side effect, and the next step depends on that.
        createWorkerNode(zC, instanceId, group.getName());
        try {
            zkWorker.start();
        } catch (Exception e) {
            log.error("Failed to start worker node.", e);
        }
    }

    /**
     * Builds an anonymous ZkWorkerNode bound to this service: job callbacks become published
     * events, jobs are built by the group, and worker properties pass through addWorkerProperties.
     */
    protected void createWorkerNode(ZkClient zC, String instanceId, String groupName) {
        zkWorker = new ZkWorkerNode(zC, instanceId, groupName) {

            @Override
            public void onNewJob(Job job) {
                RiverClusteredWorkerService.this.publish(new ClusteredJobStateEvent(ClusteredJobStateEvent.JobEventType.START, job));
            }

            @Override
            public void onJobStop(String jobId) {
                RiverClusteredWorkerService.this.publish(new ClusteredJobStateEvent(ClusteredJobStateEvent.JobEventType.STOP, jobId));
            }

            @Override
            public void onJobModify(String jobId, String details) {
                RiverClusteredWorkerService.this.publish(new ClusteredJobStateEvent(ClusteredJobStateEvent.JobEventType.MODIFY, jobId, details));
            }

            @Override
            protected Job createJob(String jobId, String workerId, String details) throws ParseException {
                // Job parsing is delegated to the group, and a ParseException propagates to the
                // worker node.
                return group.getJob(jobId, workerId, details);
            }

            @Override
            protected Properties getWorkerProperties() {
                // Starts from the base properties, so the hook only adds or overrides entries.
                Properties props = super.getWorkerProperties();
                RiverClusteredWorkerService.this.addWorkerProperties(props);
                return props;
            }
        };
    }

    /**
     * Empty extension point; subclasses can add properties to every worker this service creates,
     * including rebuilt ones.
     */
    protected void addWorkerProperties(Properties props) {}
}
