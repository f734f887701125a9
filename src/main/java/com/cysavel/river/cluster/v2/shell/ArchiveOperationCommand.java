/*
 * Shell command that archives an operation result. It takes the operation id from the second
 * argument and searches the observer's current operation results for a matching id. It passes the
 * found result to the manager. A missing id, an unknown operation or an exception comes back as a
 * message string.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterManager;
import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.api.ClusterState;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Puts operation into archive
 */
public class ArchiveOperationCommand implements Callable<String> {
    private ClusterManager manager;
    private List<String> argList;
    private ClusterObserver observer;

    public ArchiveOperationCommand(ClusterManager manager, ClusterObserver observer, List<String> argList) {
        this.manager = manager;
        this.observer = observer;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No operation id";
        }

        try {
            ClusterState state = observer.getState();
            String operationId = argList.get(1);
            // Unlike archive-job, there is no completion check here; any listed result is
            // archived.
            OperationResult result = findOperation(state.getOperationResults(), operationId);
            if (result == null) {
                return "Operation not found: " + operationId;
            }

            manager.archive(result);
            return "Operation archived";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    /**
     * Linear scan that returns the first result whose operation id equals the given one, or null
     * when none matches. With duplicate ids, only the first match is archived.
     */
    private OperationResult findOperation(ImmutableList<OperationResult> results, String operationId) {
        for (OperationResult result : results) {
            if (result.getOperationInfo().getOperationId().equals(operationId)) {
                return result;
            }
        }

        return null;
    }
}
