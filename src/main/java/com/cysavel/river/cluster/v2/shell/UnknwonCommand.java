/*
 * Answers unmatched shell input by echoing the given argument in a fixed message.
 */
package com.cysavel.river.cluster.v2.shell;

import java.util.concurrent.Callable;

class UnknwonCommand implements Callable<String> {

	private String firstArg;

	public UnknwonCommand(String firstArg) {
		this.firstArg = firstArg;

	}

	@Override
	public String call() throws Exception {
		return String.format("Unknown command : %s", this.firstArg);
	}

}
