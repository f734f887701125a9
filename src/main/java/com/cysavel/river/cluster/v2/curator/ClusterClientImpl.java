package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterClient;
import com.cysavel.river.cluster.v2.api.OperationInfo;
import com.cysavel.river.cluster.v2.api.OperationResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

/**
 * Client-side gateway into the cluster.
 *
 */
public class ClusterClientImpl implements ClusterClient {

    private CuratorFramework client;
    private ObjectMapper jsonMapper;
    private String appName;
    private String root;
    private DistributedAtomicLong operationCounter;

    /**
     * Creates a {@link ClusterClientImpl} instance with the given appName. Operation IDs will be
     * generated based on the appName.
     *
     * @param connection Connection to the cluster
     * @param pathPrefix Root path prefix within the cluster
     * @param appName The name of the app
     */
    public ClusterClientImpl(CuratorConnection connection, String pathPrefix, String appName) {
        this.client = connection.getConnection();
        // For prefix "/river" and app "demo", the root is "/river/apps/demo". Operation, result
        // and counter paths all sit under it.
        this.root = String.format("%s/apps/%s", pathPrefix, appName);
        this.appName = appName;
        // The counter node is shared by every client of the same app under the same prefix, so ids
        // do not repeat between them. Retries use a 20 ms base sleep, and the second argument is
        // the retry count.
        this.operationCounter = new DistributedAtomicLong(client, String.format("%s/counter/op", root), new ExponentialBackoffRetry(20, 1000));
        this.jsonMapper = JsonHelper.getJsonMapper();
    }

    /**
     * See {@link ClusterClient#execute(String, String)}.
     *
     * @param source Source of the operation request
     * @param operation The operation that should be applied to the cluster.
     * @return The Id of the new operation.
     */
    @Override
    public String execute(String source, String operation) throws Exception {
        String operationId = getNextOperationId();
        String jobOperationPath = String.format("%s/operation/%s", root, operationId);
        // An existing node means the id is already taken. Fail with the id in the message rather
        // than write over the request.
        if (client.checkExists().forPath(jobOperationPath) != null) {
            throw new Exception("Operation exists: " + operationId);
        }
        OperationInfo operationInfo = new OperationInfo(operationId, Instant.now(), operation, source);
        client
                .create()
                .creatingParentsIfNeeded()
                .withMode(CreateMode.PERSISTENT)
                .forPath(jobOperationPath, jsonMapper.writeValueAsBytes(operationInfo));
        return operationId;
    }

    /**
     * See {@link ClusterClient#cancelOperation(String, String)}.
     *
     * @param source Source of the cancel operation request
     * @param operationId Id of the operation that is to be cancelled.
     */
    @Override
    public void cancelOperation(String source, String operationId) throws Exception {
        String jobOperationPath = String.format("%s/operation/%s", root, operationId);
        if (client.checkExists().forPath(jobOperationPath) == null) {
            throw new Exception("Operation not found: " + operationId);
        }
        // Removes only the request node. Any node under result/ for the same id is left in place.
        client.delete().forPath(jobOperationPath);
    }

    /**
     * See {@link ClusterClient#getResult(String)}.
     *
     * @param operationId The Id of the operation from within the cluster.
     * @return The operation result for this operation.
     */
    @Override
    public OperationResult getResult(String operationId) throws Exception {
        // Same id, but results live under result/, separate from the request node under
        // operation/.
        String operationPath = String.format("%s/result/%s", root, operationId);
        if (client.checkExists().forPath(operationPath) == null) {
            throw new Exception("Operation result not found for " + operationId);
        }
        return jsonMapper.readValue(
                client
                .getData()
                .forPath(operationPath),
                OperationResult.class);
    }

    /**
     * Generates a new operation ID based on the app name and an atomic counter value.
     *
     * @return The next available operation ID in this cluster for this client.
     */
    private String getNextOperationId() throws Exception {
        // For app "demo" and a counter that reaches 42, this gives "OP-DEMO-42". postValue is the
        // value after the increment.
        AtomicValue<Long> counter = operationCounter.increment();
        // A failed increment committed nothing, so its value may be another client's.
        if (!counter.succeeded()) {
            throw new Exception("Failed to draw an operation id");
        }
        return String.format("OP-%s-%d", appName.toUpperCase(), counter.postValue());
    }

}
