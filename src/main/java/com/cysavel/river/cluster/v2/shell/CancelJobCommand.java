/*
 * Shell command that asks the cluster client to cancel a job. It sends the text "cancel <jobId>"
 * as a command from the given source and reports the operation id the client returns.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;

import java.util.List;
import java.util.concurrent.Callable;

class CancelJobCommand implements Callable<String> {
    private List<String> argList;
    private ClusterClient client;
    private String source;

    public CancelJobCommand(ClusterClient client, String source, List<String> argList) {
        this.client = client;
        this.source = source;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No job id";
        }

        // Only the second argument is used, so "cancel-job j1 extra" sends "cancel j1".
        final String cancelCommand = String.format("cancel %s", argList.get(1));
        try {
            String operationId = client.execute(source, cancelCommand);
            return String.format("Job cancel initiated. Operation ID: %s", operationId);
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
