/*
 * Trims a job's status history to its last N entries, with N defaulting to 5; a null history stays
 * null.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.JobStatus;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.UnaryOperator;

public class KeepNMostRecentHistory implements UnaryOperator<List<JobStatus>>{

    private static final int DEFAULT_HISTORY_SIZE = 5;

    private final int elementsToKeep;
    
    public KeepNMostRecentHistory() {
        this(DEFAULT_HISTORY_SIZE);
    }

    public KeepNMostRecentHistory(int elementsToKeep) {
        this.elementsToKeep = elementsToKeep;
    }

    @Override
	public List<JobStatus> apply(List<JobStatus> statusHistory) {

        if(statusHistory == null) {
            return null;
        }

        // Fewer than N entries: an immutable copy of all, e.g. 3 entries with N 5 stay 3.
        if(statusHistory.size() < elementsToKeep) {
            return ImmutableList.copyOf(statusHistory);
        }
        
        // N or more: a subList view of the last N, backed by the argument; e.g. 7 entries with N 5
        // keep indices 2 to 6.
        return statusHistory.subList(statusHistory.size() - elementsToKeep, statusHistory.size());

    }

}
