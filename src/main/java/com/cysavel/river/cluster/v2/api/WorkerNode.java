/*
 * Application node that reports capabilities and is told its current assignments together with
 * active jobs keyed by string.
 */
package com.cysavel.river.cluster.v2.api;

import java.util.List;
import java.util.Map;

public interface WorkerNode extends ApplicationNode
{
    List<String> getCapabilities();

    void assignmentsUdpdated(List<AssignmentInfo> assignments, Map<String, JobInfo> activeJobs);
}
