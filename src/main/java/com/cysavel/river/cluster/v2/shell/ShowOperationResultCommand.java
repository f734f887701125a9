/*
 * Shell command that fetches an operation's result from the cluster client by id. It prints the
 * result value, followed by the full result object's string form.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;
import com.cysavel.river.cluster.v2.api.OperationResult;

import java.util.List;
import java.util.concurrent.Callable;

class ShowOperationResultCommand implements Callable<String> {
    private List<String> argList;
    private ClusterClient client;

    public ShowOperationResultCommand(ClusterClient client, List<String> argList) {
        this.client = client;
        this.argList = argList;
    }

    @Override
    public String call() {
        if (argList.size() < 2) {
            return "No operation id";
        }

        try {
            OperationResult result = client.getResult(argList.get(1));
            // If getResult throws, or returns null so that result.getResult() throws, the catch
            // below turns it into an "Error:" message.
            return String.format("Result: %s. Detais: %s", result.getResult(), result);
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
}
