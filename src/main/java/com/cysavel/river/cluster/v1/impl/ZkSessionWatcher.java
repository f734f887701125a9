/*
 * Callbacks for a ZooKeeper session coming up, going down or failing.
 */
package com.cysavel.river.cluster.v1.impl;

public interface ZkSessionWatcher {
    public void onSessionUp();

    public void onSessionDown();

    public void onZkFailure();
}
