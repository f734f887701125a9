/*
 * Snapshot of a worker: its id, base URL, advertised capabilities, current job assignments and an
 * enabled flag. The lists are stored as Guava immutable copies, so callers cannot change them. The
 * scheduler counts load only for enabled workers, using the size of the assignment list.
 * BaseJobFilter treats an empty or null capability list as accepting any job.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class WorkerInfo
{
    private String                         workerId;
    private String                         baseUrl;
    /**
     * One entry per job the worker reports holding; BaseClusterScheduler matches these entries
     * against job ids to decide status, reassign, unassign and modify.
     */
    private ImmutableList<AssignmentInfo>  assignments;
    /**
     * Disabled workers are left out of the scheduler's load map, so they are never picked for new
     * or recovered jobs.
     */
    private boolean                        enabled;
    /**
     * Empty or null means the worker advertises nothing, and BaseJobFilter then lets any job
     * through.
     */
    private ImmutableList<String>          capabilities;

    /**
     * No-argument form leaves both lists null; the scheduler's missing-job pass checks assignments
     * for null before iterating.
     */
    public WorkerInfo()
    {
    }

    /**
     * ImmutableList.copyOf throws NullPointerException on a null list or a null element, so both
     * lists must be non-null and free of nulls.
     */
    public WorkerInfo(String workerId, String baseUrl, List<String> capabilities, List<AssignmentInfo> assignments, boolean enabled)
    {
        this.workerId = workerId;
        this.baseUrl = baseUrl;
        this.capabilities = ImmutableList.copyOf(capabilities);
        this.assignments = ImmutableList.copyOf(assignments);
        this.enabled = enabled;
    }

    public String getWorkerId()
    {
        return workerId;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public ImmutableList<String> getCapabilities() { return capabilities; }

    public ImmutableList<AssignmentInfo> getAssignments()
    {
        return assignments;
    }

    public boolean getEnabled() { return enabled; }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(getClass())
                .add("workerId", workerId)
                .add("baseUrl", baseUrl)
                .add("capabilities", capabilities)
                .add("assignments", assignments)
                .add("enabled", enabled)
                .toString();
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(workerId, baseUrl, capabilities, assignments, enabled);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof WorkerInfo))
            return false;
        WorkerInfo that = (WorkerInfo)obj;
        // List equality depends on order, so the same capabilities or assignments listed in a
        // different order make two instances unequal.
        return Objects.equal(this.workerId, that.workerId) &&
                Objects.equal(this.baseUrl, that.baseUrl) &&
                Objects.equal(this.capabilities, that.capabilities) &&
                Objects.equal(this.assignments, that.assignments) &&
                this.enabled == that.enabled;
    }
}
