/*
 * Static entry point that opens a ZkClient from a connection string and a timeout.
 */
package com.cysavel.river.cluster.v1.impl;

public class RiverZkClustering {

	public static ZkClient getClient(String connectionString, int timeout) throws Exception {
		return ZkClient.create(connectionString, timeout);
	}
}
