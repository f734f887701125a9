/*
 * Shell command that cancels an operation by id through the cluster client. It tags the request
 * with the shell's source string and turns any exception into an error message.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;

import java.util.List;
import java.util.concurrent.Callable;

class CancelOperationCommand implements Callable<String> {
    private List<String> argList;
    private ClusterClient client;
    private String source;

    public CancelOperationCommand(ClusterClient client, String source, List<String> argList) {
        this.client = client;
        this.source = source;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No Operation id";
        }

        try {
            // Arguments after the operation id are ignored; unlike cancel-job, no operation id is
            // returned.
            client.cancelOperation(source, argList.get(1));
            return "Operation cancelled";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
