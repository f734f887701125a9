/*
 * Contract for one clustered job. It holds the job's id, group, assigned worker, details with the
 * properties parsed from them, status and progress, plus the transitions driven by admins and
 * workers: submit, assign, unassign, accept, reject, abort, finish and cancel.
 */
package com.cysavel.river.cluster.v1.api;

import java.util.Properties;

public interface Job {

    /**
     * A job's status.
     */
    enum JobStatus {NEW, RUNNING, FINISHED, REJECTED, ABORTED, CANCELLED}


    boolean isRunning();

    String getId();

    JobStatus getStatus();

    String getWorkerId();

    String getGroup();

    String getDetails();

    Properties getProperties();

    String getProgress();

    void submit() throws Exception;

    void modify() throws Exception;

    void cancel() throws Exception;

    void assign(String workerId) throws Exception;

    void modify(String newDetails) throws Exception;

    void unassign() throws Exception;

    void accept();

    void reject(String details);

    void abort(String details);

    void finish();

    void setProgress(String progress);

    boolean isAssignmentValid() throws Exception;

    void updateStatus(String status);

    void refreshStatus();

    void setWorkerId(String workerId);

    boolean shouldArchive(int archiveThresholdMs);
}
