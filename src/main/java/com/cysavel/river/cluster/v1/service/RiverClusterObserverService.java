/*
 * Runs the parent dispatcher's lifecycle and session recovery unchanged, but builds its cluster
 * node as a ZkPassiveNode through the createManagerNode hook. The parent calls that hook on every
 * start and every recovery.
 */
package com.cysavel.river.cluster.v1.service;

import com.cysavel.river.cluster.v1.event.ClusteredJobCreateEvent;
import com.cysavel.river.cluster.v1.impl.ZkClient;
import com.cysavel.river.cluster.v1.impl.ZkManagerNode;
import com.cysavel.river.cluster.v1.impl.ZkPassiveNode;
import com.cysavel.river.cluster.v1.impl.ZkSessionWatcher;
import com.cysavel.river.core.annotation.RiverEventHandler;

public class RiverClusterObserverService extends RiverClusteredDispatcherService implements ZkSessionWatcher{

    public RiverClusterObserverService(String id, ZkClient zC, String groupName) {
        super(id, zC, groupName);
    }

    @Override
    protected ZkManagerNode createManagerNode(ZkClient zC, String nodeId, String groupName) {
        return new ZkPassiveNode(zC, nodeId, groupName);
    }

    /**
     * The empty body replaces the parent's group.submitJob call, so job-create events reaching
     * this service create no jobs.
     */
    @Override
    @RiverEventHandler
    public void onClusteredJobCreate(ClusteredJobCreateEvent ev) {}
}
