/*
 * Shell command that enables or disables a worker by id through the cluster manager. The direction
 * is fixed by the flag given at construction, so the shell uses this one class for both
 * enable-worker and disable-worker.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterManager;

import java.util.List;
import java.util.concurrent.Callable;

class SetWorkerEnbableStatusCommand implements Callable<String> {
    private List<String> argList;
    private ClusterManager manager;
    private boolean isEnabled;

    public SetWorkerEnbableStatusCommand(ClusterManager manager, List<String> argList, boolean isEnabled) {
        this.manager = manager;
        this.argList = argList;
        this.isEnabled = isEnabled;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No worker id";
        }

        try {
            // The worker is not looked up in cluster state first; the id goes straight to
            // setWorkerStatus.
            manager.setWorkerStatus(argList.get(1), isEnabled);
            return isEnabled ? "Worker enabled" : "Worker disabled";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
