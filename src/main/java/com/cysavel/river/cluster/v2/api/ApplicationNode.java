package com.cysavel.river.cluster.v2.api;

import org.apache.curator.framework.state.ConnectionState;

/**
 * ApplicationNode describes client interface for ZkNode
 */
public interface ApplicationNode {

    /**
     * Node identity used when the cluster reports managers and the leader.
     */
    NodeInfo getNodeInfo();

    /**
     * Receives connection state changes from the Curator client.
     */
    void handleStateChange(ConnectionState state);

}
