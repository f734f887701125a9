/*
 * Records the latest Curator connection state, written by Curator's callback and read by the
 * connecting thread, hence volatile.
 */
package com.cysavel.river.cluster.v2.curator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

public class ConnectionStateListenerImpl implements ConnectionStateListener {
	private volatile ConnectionState state;

	@Override
	public void stateChanged(CuratorFramework client, ConnectionState newState) {
		this.state = newState;
	}

	public boolean isConnected() {
		// Only CONNECTED counts; RECONNECTED, SUSPENDED, LOST or no event yet give false.
		return state != null && state == ConnectionState.CONNECTED;
	}

	public void waitForStateUpdate(long millis) {
		try {
			// Sleeps the full time whatever the state does; an interrupt restores the flag and
			// returns early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
