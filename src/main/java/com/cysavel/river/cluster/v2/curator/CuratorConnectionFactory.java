/*
 * Builds a Curator client from ClusterConfig with exponential back-off retries, attaches the given
 * state listener, starts it and waits for the first connection.
 */
package com.cysavel.river.cluster.v2.curator;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorConnectionFactory {
	
    private static final Logger logger = LoggerFactory.getLogger(CuratorConnectionFactory.class);

	private final ClusterConfig clusterConfig;
	
	public CuratorConnectionFactory(ClusterConfig clusterConfig) {
		this.clusterConfig = clusterConfig;
	}

	public CuratorFramework connect(ConnectionStateListenerImpl connectionStateListener) throws Exception {
		CuratorFramework curatorClient = createCuratorClient(clusterConfig);
		// Added before start so the first state change is recorded.
		curatorClient.getConnectionStateListenable().addListener(connectionStateListener);
		logger.info("Waiting until connection is established to ZooKeeper. Max wait : {} seconds",  clusterConfig.getConnectionMaxWaitSeconds());
		curatorClient.start();
		// Returns once connected or after the max wait, whichever comes first; either way the
		// client is handed back and the caller checks the listener's state.
		curatorClient.blockUntilConnected(clusterConfig.getConnectionMaxWaitSeconds(), TimeUnit.SECONDS);
		return curatorClient;
	}

	
	CuratorFramework createCuratorClient(ClusterConfig clusterConfig) {
		return CuratorFrameworkFactory.newClient(clusterConfig.getConnectString(),
				getRetryPlicy(clusterConfig));
	}

	private ExponentialBackoffRetry getRetryPlicy(ClusterConfig clusterConfig) {
		// Base sleep in milliseconds and retry count: 2 seconds and 3 retries give a 2000 ms base
		// and up to 3 retries with growing sleeps.
		return new ExponentialBackoffRetry(clusterConfig.getConnectionRetrySeconds()*1000, clusterConfig.getReconnectRetries());
	}


	public ClusterConfig getClusterConfig() {
		return clusterConfig;
	}

}
