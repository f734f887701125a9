/*
 * Node that can take the leader role and later give it up.
 */
package com.cysavel.river.cluster.v1.api;

public interface DynamicLeaderNode extends Node {
    void becomeLeader();

    void resignLeadership();
}
