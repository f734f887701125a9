/*
 * Turns shell arguments into a submit line, sends it through a ClusterClient tagged with the given
 * source, and replies with the operation id.
 */
package com.cysavel.river.cluster.v2.shell;

import com.cysavel.river.cluster.v2.api.ClusterClient;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.concurrent.Callable;

class SubmitJobCommand implements Callable<String> {

	private List<String> argList;
	private ClusterClient client;
	private String source;

	public SubmitJobCommand(ClusterClient client, String source, List<String> argList) {

		this.client = client;
		this.source = source;
		this.argList = argList;
	}

	@Override
	public String call() {

		if (this.argList.size() < 2) {
			return "No job type";
		}

		if (this.argList.size() < 3) {
			return "No job parameters";
		}

		// Element 0 is dropped and the rest joined with spaces, so [x, build, a=1] becomes "submit
		// build a=1".
		String submission = String.format("submit %s", Joiner.on(" ").join(this.argList.subList(1, this.argList.size())));

		try {

			String operationId = this.client.execute(source, submission);
			return String.format("Job submitted. Operation ID: %s", operationId);
		} catch (Exception e) {
			// Failures become reply text instead of propagating.
			return "Error: " + e.getMessage();
		}
	}

}
