package com.cysavel.river.cluster.v2.curator;

/**
 * Details the information needed by the base cluster to connect to Zookeeper.
 *
 */
public class ClusterConfig {

    /**
     * The constructor applies none of these defaults. Callers pass them in explicitly.
     */
    public static final int DEFAULT_CONNECTION_WAIT_TIME_SECONDS = 3;

    /**
     * Matches connectionRetrySeconds: the first retry sleep, in seconds.
     */
    public static final int DEFAULT_CONNECTION_RETRY_INITIAL_SLEEP_SECONDS = 1;

    /**
     * Matches reconnectRetries.
     */
    public static final int DEFAULT_CONNECTION_RETRY_COUNT = 5;

    /**
     * Matches connectionMaxWaitSeconds, the cap on sleep between retries. With the defaults,
     * sleeps start at 1 second and never exceed 15.
     */
    public static final int DEFAULT_CONNECTION_MAX_WAIT_SECONDS = 15;

    private final String connectString;
    private final int connectionWaitTimeSeconds;
    private final int connectionRetrySeconds;
    private final int reconnectRetries;
    private final int connectionMaxWaitSeconds;

    /**
     * Configures a connection to a cluster.
     *
     * @param connectString Zookeeper connect string
     * @param connectionWaitTimeSeconds Connection timeout time in seconds
     * @param connectionRetrySeconds Connection retry period in seconds
     * @param reconnectRetries Maximum number of times to try reconnection
     * @param connectionMaxWaitSeconds The maximum sleep time between retries
     */
    public ClusterConfig(
            String connectString,
            int connectionWaitTimeSeconds,
            int connectionRetrySeconds,
            int reconnectRetries,
            int connectionMaxWaitSeconds
    ) {

        // Values are stored as given. Zero, negative or inconsistent values, such as a max wait
        // below the retry sleep, are not checked here.
        this.connectString = connectString;
        this.connectionWaitTimeSeconds = connectionWaitTimeSeconds;
        this.connectionRetrySeconds = connectionRetrySeconds;
        this.reconnectRetries = reconnectRetries;
        this.connectionMaxWaitSeconds = connectionMaxWaitSeconds;

    }

    /**
     * Zookeeper connect string.
     *
     * @return zookeeper connect string
     */
    public String getConnectString() {
        return connectString;
    }

    /**
     * Time in seconds to wait before connection is assumed to have timed out.
     *
     * @return time in seconds
     */
    public int getConnectionWaitTimeSeconds() {
        return connectionWaitTimeSeconds;
    }

    /**
     * Time in seconds before additional retries.
     *
     * @return time in seconds
     */
    public int getConnectionRetrySeconds() {
        return connectionRetrySeconds;
    }

    /**
     * How many times to retry the connection before failure.
     *
     * @return number of times
     */
    public int getReconnectRetries() {
        return reconnectRetries;
    }

    /**
     * The maximum number of seconds to sleep between retries.
     *
     * @return time in seconds
     */
    public int getConnectionMaxWaitSeconds() {
        return connectionMaxWaitSeconds;
    }

}
