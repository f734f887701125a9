/*
 * Owns the Curator client's lifecycle: start builds and connects it through the factory with this
 * object's state listener, waits, and fails unless the listener reports CONNECTED; stop closes it.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterConnection;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorConnection implements ClusterConnection<CuratorFramework> {
	
	private static Logger logger = LoggerFactory.getLogger(CuratorConnection.class);
	
	private final ConnectionStateListenerImpl connectionStateListener;
	private final CuratorConnectionFactory connectionFactory;
	/**
	 * Null until start assigns it; getConnection returns it as is.
	 */
	private CuratorFramework curatorClient;
	
	public CuratorConnection(CuratorConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
		this.connectionStateListener = new ConnectionStateListenerImpl();
	}
	
	@Override
	public CuratorFramework getConnection() {
		return this.curatorClient;
	}


	@Override
	public void start() throws Exception {
		logger.info("Starting ZooKeeper client");
		this.curatorClient = connectionFactory.connect(connectionStateListener);
		// Waits the configured maximum again after connect, which already blocked up to that long;
		// 1000L keeps the product a long, so 30 s gives 30000 ms.
		connectionStateListener.waitForStateUpdate(connectionFactory.getClusterConfig().getConnectionMaxWaitSeconds()*1000L);
		// Failure here leaves curatorClient set to the unconnected client.
		if(connectionStateListener.isConnected()) {
			logger.info("Connected to ZooKeeper");
		}else {
			throw new RuntimeException("Failed to connect to ZooKeeper");
		}
		
	}

	@Override
	public void stop() {
		this.curatorClient.close();
	}


		
}
