/*
 * Runnable loop that tracks the children of one path. Each pass reads the children with a fresh
 * watcher, compares them with the previous set, reports the full list, then each added child, then
 * each removed one, and blocks until the watcher fires. The loop ends when the thread is
 * interrupted, when the watched node is deleted (the listener gets onDeleted), or on a
 * KeeperException that ZkClient.recoverWatch does not accept (the listener gets onError).
 * Recoverable errors restart the pass.
 */
package com.cysavel.river.cluster.v1.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkChildrenWatcher implements Runnable{

	private static final Logger log = LoggerFactory.getLogger(ZkChildrenWatcher.class);

	private final ZkClient zC;
	private final String path;
	private ChangeListener childChangeListener = null;
	/**
	 * The set starts empty, so on the first pass every existing child is reported as added.
	 */
	private Set<String> curChildren = new ConcurrentSkipListSet<String>();

	public ZkChildrenWatcher(ZkClient zkClient, String path, ChangeListener listener) {
		this.zC = zkClient;
		this.path = path;
		this.childChangeListener = listener;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void run(){
		while(true){
			// A new watcher is made each pass because a ZooKeeper watch fires only once.
			LatchedWatcher watcher = new LatchedWatcher();
			try{
				List<String> children = zC.getChildren(path, watcher);
				Set<String> newSet = 
						new ConcurrentSkipListSet<String>(children);
				// Example: old {a, b} and new {b, c} give added {c}; removing the new set from the
				// old leaves removed {a}; then the current set becomes {b, c}.
				Set<String> added = new HashSet<String>(newSet);
				added.removeAll(curChildren);
				// The old set is trimmed in place to become the removed set, since it is replaced
				// on the next lines.
				curChildren.removeAll(newSet);
				Set<String> removed = curChildren;

				curChildren = newSet;
				// The current set is swapped in before notify, so onChildrenChange sees the new
				// list.
				notify(added, removed);
				watcher.await();
				continue;
			}catch(InterruptedException e) {
				watcher.cancel();
			}catch(KeeperException.NoNodeException e) {
				log.debug("Node deleted. Stopped watching path: {}",path);
				if (childChangeListener != null) {
					childChangeListener.onDeleted();
				}
			}catch(KeeperException e){
				if(zC.recoverWatch(e)){
					// Recoverable: set the watch again.
					continue;
				}else{
					notifyError(e);
					return ;
				}
			}
			// Reached only after an interruption or the deletion of the watched node.
			break;
		}
		log.info("Finished watching {}",path);
	}

	private void notify(Set<String> added,Set<String> removed) {
		if (childChangeListener != null){
			try{
				// A copy is passed, so changes the listener makes to the list do not touch the
				// tracked set.
				childChangeListener.onChildrenChange( new ArrayList<String>(curChildren));
			}catch(Throwable t) {
				log.error("Exception in onChildrenChange",t);
			}
		}
		if(childChangeListener != null) {
			for(String c: added){
				try{
					childChangeListener.onNewChild(c);
				}catch(Throwable t){
					log.error("Exception in onNewChild",t);
				}
			}
			for(String c:removed){
				try{
					childChangeListener.onChildDelete(c);	
				}catch(Throwable t) {
					log.error("Exception in onChildDelete",t);
				}
			}
		}
	}

	/**
	 * The error is handed to the listener once, after which run returns and watching stops.
	 */
	private void notifyError(KeeperException e){
		if(childChangeListener != null){
			try{
				childChangeListener.onError(e);
			}catch(Throwable t){
				log.error("Exception in onError",t);
			}
		}
	}


}
