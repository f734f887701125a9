/*
 * Joins a group through ZkClient as a manager node and turns job-create events for that group into
 * submitted jobs. start registers the service as a session watcher, then builds and starts a node.
 * Reads of leadership, workers, peers and jobs all go to the current node. The session callbacks
 * share the inRecovery flag: a session loss arms it, and the next session-up builds a fresh node
 * under a new instance id.
 */
package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.base.BaseRiverService;
import com.cysavel.river.cluster.v1.api.AppGroup;
import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.api.ManagerNode;
import com.cysavel.river.cluster.v1.event.ClusteredJobCreateEvent;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkManagerNode;
import com.cysavel.river.cluster.v1.impl.ZkSessionWatcher;
import com.cysavel.river.core.RiverContext;
import com.cysavel.river.core.annotation.RiverEventHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class RiverClusteredDispatcherService extends BaseRiverService implements ZkSessionWatcher, ClusteredDispatcherMXBean {
    /**
     * Prefix for manager node ids; with container id C1 the node id becomes mC1.
     */
    private final static String MANAGER_PREFIX = "m";
    private ManagerNode managerNode;
    private String nodeId;
    private AppGroup group;
    private final ZkClient zC;
    /**
     * Set by onSessionDown and cleared either by onSessionUp, which then rebuilds the node, or by
     * onZkFailure, which prevents the rebuild.
     */
    private AtomicBoolean inRecovery = new AtomicBoolean(false);
    /**
     * Prefixed to each node instance id and incremented on every create, so a rebuilt node never
     * reuses an earlier id within this service.
     */
    private int instanceCount = 1;


    public RiverClusteredDispatcherService(String id, ZkClient zC, String groupName) {
        super(id);
        this.zC = zC;
        this.group = zC.getGroup(groupName);
    }

    @Override
    public void init(RiverContext riverContext) {
        super.init(riverContext);
        // nodeId is only set here, so init must run before start, which builds instance ids from
        // it.
        this.nodeId = MANAGER_PREFIX + riverContext.getContainer().getId();
    }

    @Override
    public void start() {
        zC.addSessionWatcher(getId(), this);
        createAndStartManager();
        // Readiness is set even if the node failed to start, because createAndStartManager logs
        // start errors and does not rethrow them.
        setReady(true);
    }

    @Override
    public void stop() {
        setReady(false);
        // managerNode is only assigned by start or by recovery, so stop expects start to have run
        // first.
        managerNode.stop();
    }

    @RiverEventHandler
    public void onClusteredJobCreate(ClusteredJobCreateEvent ev) {
        // Events for other groups are ignored; a submission failure is logged and not rethrown.
        if (group.getName().equals(ev.getGroup()))
            try {
                group.submitJob(getNewJobId(ev), ev.getDetails());
            } catch (Exception ex) {
                log.error("Error creating Job. {}", ex);
            }
    }

    @Override
    public void onSessionUp() {
        // compareAndSet lets only the first session-up after a loss rebuild the node; a session-up
        // with the flag unarmed does nothing.
        if (inRecovery.compareAndSet(true, false)) {
            createAndStartManager();
            inRecovery.set(false);
        }
    }

    @Override
    public void onSessionDown() {
        inRecovery.set(true);
    }

    @Override
    public void onZkFailure() {
        // Clearing the flag means a later session-up will not rebuild the node after a failure.
        inRecovery.set(false);
    }

    @Override
    public String getGroup() {
        return group.getName();
    }

    @Override
    public boolean isLeader() {
        return managerNode.isLeader();
    }

    @Override
    public Set<String> getWorkers() {
        return managerNode.getWorkers();
    }

    @Override
    public List<String> getPeers() {
        return managerNode.getPeers();
    }

    @Override
    public Map<String, Job> getJobs() {
        return managerNode.getJobs();
    }

    /**
     * Ignores the event and returns a random UUID; subclasses can override this to derive the id
     * from the event.
     */
    protected String getNewJobId(ClusteredJobCreateEvent ev) {
        return UUID.randomUUID().toString();
    }

    /**
     * Hook for subclasses to supply a different node type; it is called on every start and every
     * recovery.
     */
    protected ZkManagerNode createManagerNode(ZkClient zC, String nodeId, String groupName) {
        return new ZkManagerNode(zC, nodeId, groupName);
    }

    public String getNodeId() {
        return nodeId;
    }

    private void createAndStartManager() {

        // E.g. instanceCount 1 and nodeId mC1 give 1mC1, and the next call gives 2mC1.
        String instanceId = String.format("%d%s", instanceCount++, nodeId);

        managerNode = createManagerNode(zC, instanceId, group.getName());

        try {
            managerNode.start();
        } catch (Exception e) {
            log.error("Failed to start dispatcher node.", e);
        }
    }
}
