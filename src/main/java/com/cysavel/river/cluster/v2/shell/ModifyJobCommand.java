/*
 * Shell command that builds a "modify" request from the job id and its arguments, sends it to the
 * cluster client, and reports the returned operation id.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.concurrent.Callable;

class ModifyJobCommand implements Callable<String> {
    private List<String> argList;
    private ClusterClient client;
    private String source;

    public ModifyJobCommand(ClusterClient client, String source, List<String> argList) {
        this.client = client;
        this.source = source;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No job id";
        }

        // Everything after the command word is joined with single spaces, so "modify-job j7 size
        // 4" becomes "modify j7 size 4"; only the job id is required.
        final String submission = String.format("modify %s", Joiner.on(" ").join(argList.subList(1, argList.size())));
        try {
            String operationId = client.execute(source, submission);
            return String.format("Modification submitted. Operation ID: %s", operationId);
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
