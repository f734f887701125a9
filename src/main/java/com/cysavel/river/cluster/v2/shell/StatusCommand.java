/*
 * Renders the cluster state from a ClusterObserver as a shell reply, fetching it fresh on each
 * call; an optional second argument picks the format.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterObserver;
import com.cysavel.river.cluster.v2.curator.JsonHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.Callable;

class StatusCommand implements Callable<String> {
	
	
	
	private ClusterObserver observer;
	private List<String> argList;
	
	public StatusCommand(ClusterObserver observer, List<String> argList) {
		this.observer = observer;
		this.argList = argList;
	}

	
	@Override
	public String call() throws Exception {
		String format = null;
		// Element 0 is never read, so a one-element list falls through to the summary form, and
		// any value other than json yields an error text.
		if( argList.size()>1 ) {
			format = argList.get(1);
		}
		if( format == null ) {
			return this.observer.getState().toSummaryString();
		} else if(format.equals("json")) {
			ObjectMapper mapper = JsonHelper.getJsonMapper();
			return mapper.writeValueAsString(this.observer.getState());
		} else {
			return "Unknown format: " + format;
		}
	}	
}
