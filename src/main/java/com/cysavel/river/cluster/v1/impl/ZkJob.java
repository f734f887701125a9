/*
 * Represents one job of an application group as ZooKeeper nodes and keeps a local copy of its
 * state. The job node under the group's jobs path holds the details text. Its status child holds a
 * line such as "RUNNING w1 40%", written through createOrUpdateStatus and read back through
 * refreshStatus and updateStatus. An assignment node under a worker's assignments path links the
 * job to that worker. Leading "//" lines of the details are parsed into properties when the job is
 * built.
 */
package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.Job;
import com.google.common.base.MoreObjects;

import java.beans.ConstructorProperties;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkJob implements Job {

    /**
     * When details begin with lines carrying this prefix, each such line, minus the prefix, is
     * loaded as a properties entry and stripped from the details.
     */
    private static final String PROP_PREFIX = "//";
    /**
     * Width that details are cut to in log lines and toString (see getLimitedDetails).
     */
    private static final int DEAULT_DETAILS_COLUMNS = 80;
    static final Logger log = LoggerFactory.getLogger(ZkJob.class);

    private String id;
    /**
     * Null until a status is written through this object or read back by updateStatus.
     */
    private JobStatus status;
    private String workerId;
    private String details;
    private final ZkAppGroup group;
    /**
     * Null until a property line has been parsed, so getProperties returns null for details
     * without property lines.
     */
    private Properties props;
    /**
     * Last progress token, set by a successful setProgress or read from a RUNNING status line;
     * null until then.
     */
    private String progress;
    private ZkClient zC;

    /**
     * With check false the group and ID are not validated. The details are parsed before being
     * stored, so props is filled here and details keeps only the text after the property lines.
     */
    @ConstructorProperties({"group", "jobId", "workerId", "details", "check"})
    protected ZkJob(final ZkAppGroup group, final String jobId, final String workerId, final String details,
            boolean check) {
        if (check == true) {
            if (group == null) {
                throw new IllegalArgumentException("Group is null");
            }
            if (jobId == null || jobId.isEmpty()) {
                throw new IllegalArgumentException("Invalid JobID: " + jobId);
            }
        }
        this.group = group;
        this.id = jobId;
        this.workerId = workerId;
        this.details = parseDetails(details);
        zC = group.getClient();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public JobStatus getStatus() {
        return status;
    }

    @Override
    public String getWorkerId() {
        return workerId;
    }

    @Override
    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    @Override
    public String getGroup() {
        return group.getName();
    }

    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public String getProgress() {
        return progress;
    }

    @Override
    public void submit() throws Exception {
        // Submitting needs an ID, a group and details. The job node is created with the stored
        // details, which no longer contain the property lines.
        checkJob(true);
        String jobPath = ZkPaths.getJobsPath(group.getRoot(), id);
        log.info("Submitting job. JobID: {}. Details: {}", id, getLimitedDetails());
        zC.createPermanent(jobPath, details.getBytes());
    }

    @Override
    public void modify() throws Exception {
        checkJob(true);

        String jobPath = ZkPaths.getJobsPath(group.getRoot(), id);
        log.info("Modifying job. JobID: {}. Details: {}", id, getLimitedDetails());
        // The existence check turns a missing job into an error here; version -1 then overwrites
        // whatever version the node has.
        Stat stat = zC.exists(jobPath);
        if (stat == null) {
            String msg = String.format("Failed to modify job, reason: job not found. JobId: %s", id);
            log.error(msg);
            throw new Exception(msg);
        }
        zC.setData(jobPath, details.getBytes(), -1);
    }

    @Override
    public void cancel() throws Exception {
        // Deleting needs no details, so only the ID and group are checked. The recursive delete
        // also removes the status child under the job node.
        checkJob(false);
        String jobPath = ZkPaths.getJobsPath(group.getRoot(), id);
        log.info("Cancelling job. JobID: {}", id);
        zC.deleteRecursive(jobPath);
    }

    @Override
    public void assign(String workerId) throws Exception {
        // The node goes under the given worker, but the workerId field is left unchanged; unassign
        // and isAssignmentValid use the field.
        String path = ZkPaths.getWorkerAssignmentPath(group.getRoot(), workerId, id);
        log.info("Assigning job to worker. JobId: {}, WorkerId: {}", id, workerId);
        zC.createPermanent(path, null);
    }

    @Override
    public void modify(String details) throws Exception {
        // The text is stored as given: unlike the constructor, property lines are neither stripped
        // nor parsed before modify writes it.
        this.details = details;
        modify();
    }

    @Override
    public void unassign() throws Exception {
        log.info("UnAssigning job. JobID: {}", id);
        // Uses the workerId field, so it removes the assignment for the worker this object
        // currently names. If no node is there, nothing happens.
        String path = ZkPaths.getWorkerAssignmentPath(group.getRoot(), workerId, id);
        if (zC.exists(path) != null) {
            zC.delete(path);
        }
    }

    @Override
    public void accept() {
        log.info("Accepting job. JobID: {}", id);
        // The worker ID is the status argument, giving a line such as "RUNNING w1" that
        // updateStatus reads back into workerId.
        setStatus(JobStatus.RUNNING, workerId);
    }

    @Override
    public void reject(String reason) {
        setStatus(JobStatus.REJECTED, reason);
    }

    @Override
    public void abort(String reason) {
        setStatus(JobStatus.ABORTED, reason);
    }

    @Override
    public void finish() {
        // The empty argument makes the stored line "FINISHED " with a trailing space.
        setStatus(JobStatus.FINISHED, "");
    }

    /**
     * Creates the status node or overwrites its data. ZooKeeper errors are logged and not
     * rethrown; the answer tells whether the write happened.
     */
    public static boolean createOrUpdateStatus(ZkClient zC, String groupRoot, String jobId, JobStatus status, String arg) {
        String path = ZkPaths.getJobStatusPath(groupRoot, jobId);
        String statusStr = getStatusStr(status, arg);
        try {
            Stat stat = zC.exists(path);
            if (stat != null) {
                zC.setData(path, statusStr.getBytes(), -1);
            } else {
                zC.createPermanent(path, statusStr.getBytes());
            }
            return true;
        } catch (KeeperException | InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error(String.format("Failed to create/update job status. Path: %s, Status: %s, Reason: %s", path,
                    status, e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setProgress(String arg) {
        // A local status other than RUNNING is only logged, and the write below still goes ahead.
        if (status != JobStatus.RUNNING) {
            log.error("Job is not running. Can't update progress");
        }
        // The stored line carries the worker and the progress: workerId w1 and arg 40% give
        // "RUNNING w1 40%". Progress changes only if the write succeeded.
        if (createOrUpdateStatus(zC, group.getRoot(), id, JobStatus.RUNNING, workerId + " " + arg)) {
            progress = arg;
        }

    }

    @Override
    public void refreshStatus() {

        String path = ZkPaths.getJobStatusPath(group.getRoot(), id);
        String statusStr;

        try {
            Stat stat = new Stat();
            // A missing status node throws NoNodeException, which is ignored, so the local status
            // stays as it was. Other ZooKeeper errors are only logged.
            statusStr = new String(zC.getData(path, stat));
            updateStatus(statusStr);
        } catch (KeeperException.NoNodeException e) {
            // Ignore
        } catch (KeeperException | InterruptedException e) {
            log.error("Error reading status for JobID: {}", id);
        }

    }

    @Override
    public void updateStatus(String statusText) {
        // Splits the line on whitespace. The first token names the JobStatus constant, and for
        // RUNNING the next two tokens are the worker ID and the progress. For example, "RUNNING w1
        // 40%" sets RUNNING, w1 and 40%. Empty text changes nothing, and a first token that names
        // no constant makes valueOf throw IllegalArgumentException.
        Scanner scanner = new Scanner(statusText);
        String statusStr = scanner.hasNext() ? scanner.next() : null;
        if (statusStr == null) {
            scanner.close();
            return;
        }

        status = JobStatus.valueOf(statusStr);
        switch (status) {
        case RUNNING:
            String worker = scanner.hasNext() ? scanner.next() : null;
            if (worker != null) {
                workerId = worker;
            }
            if (scanner.hasNext()) {
                // Only the one token after the worker is kept, so a progress argument containing
                // spaces is read back cut at its first space.
                progress = scanner.next();
            }
            break;
        default:
            break;
        }
        scanner.close();
    }

    @Override
    public boolean isAssignmentValid() throws Exception {
        // True while the assignment node for the current workerId and this job exists.
        String assignmentPath = ZkPaths.getWorkerAssignmentPath(group.getRoot(), workerId, id);
        return zC.exists(assignmentPath) != null;
    }

    @Override
    public boolean isRunning() {
        return (status != null) && (status == JobStatus.RUNNING);
    }

    @Override
    public boolean shouldArchive(int archiveThresholdMs) {
        // Only jobs past NEW and RUNNING are archived. Age is measured from the status node's last
        // write, and the threshold is in milliseconds.
        if ((status != JobStatus.NEW) && (status != JobStatus.RUNNING)) {
            String path = ZkPaths.getJobStatusPath(group.getRoot(), id);
            try {
                Stat stat = zC.exists(path);
                // Example: a threshold of 60000 and a status last written 10 minutes ago give
                // 600000 > 60000, so the job is archived. Any error here gives false.
                return (System.currentTimeMillis() - stat.getMtime()) > archiveThresholdMs;
            } catch (Throwable t) {
                log.error("Error checking job status. JobID: {}", id, t);
                return false;
            }
        }
        return false;
    }

    /**
     * Consumes property lines from the start one at a time. For example, "//a=1\n//b=2\nrun x"
     * puts a=1 and b=2 into props and returns "run x". A prefix line with no newline is returned,
     * from that line on, unparsed.
     */
    protected String parseDetails(String details) {
        if (details == null) {
            return null;
        }
        while (details.startsWith(PROP_PREFIX)) {
            int lineEnd = details.indexOf('\n');
            if (lineEnd == -1) {
                return details;
            }
            String propertyString = details.substring(PROP_PREFIX.length(), lineEnd);
            parseProperty(propertyString);
            details = details.substring(lineEnd + 1);
        }
        return details;
    }

    protected void parseProperty(String propertyString) {
        // Each line is loaded into its own Properties and then merged, so a later line with the
        // same key overwrites an earlier one.
        Properties tempProps = new Properties();
        try {
            tempProps.load(new ByteArrayInputStream(propertyString.getBytes()));
            for (Object key : tempProps.keySet()) {
                if (props == null) {
                    props = new Properties();
                }
                props.put(key, tempProps.get(key));
            }
        } catch (IOException e) {
            log.error("Failed to parse property line: " + propertyString, e);
        }
    }

    protected String getLimitedDetails() {
        return getLimitedDetails(DEAULT_DETAILS_COLUMNS);
    }

    /**
     * Cuts the text to max - 3 characters plus "...". With the default of 80, a 100-character text
     * becomes its first 77 characters followed by "...", 80 in all.
     */
    protected String getLimitedDetails(int max) {
        String currentDetails = this.details;
        if (currentDetails == null) {
            return "";
        }
        if (currentDetails.length() > max - 3) {
            return String.format("%s...", details.substring(0, max - 3));
        } else {
            return currentDetails;
        }
    }

    /**
     * submit and modify pass true; cancel passes false because deleting needs no details.
     */
    private void checkJob(boolean checkDetails) throws Exception {
        if (id == null) {
            String msg = "Bad Job Spec. Reason: ID not set.";
            log.error(msg);
            throw new Exception(msg);
        }
        if (group == null) {
            String msg = String.format("Bad Job Spec. Reason: Group not set. JobID: %s", id);
            log.error(msg);
            throw new Exception(msg);
        }
        if (checkDetails && details == null) {
            String msg = "Bad Job. Reason: Job has no details.";
            log.error(msg);
            throw new Exception(msg);
        }
    }

    private void setStatus(JobStatus status, String arg) {
        log.info(String.format("JobID: %s, New Status: %s, Arg: %s", id, status.toString(), arg));
        // The status held here changes only once it is stored.
        if (createOrUpdateStatus(zC, group.getRoot(), id, status, arg)) {
            this.status = status;
        }
    }

    private static String getStatusStr(JobStatus status, String arg) {
        // A null argument becomes empty, leaving the status name followed by a space.
        return String.format("%s %s", status, (arg != null) ? arg : "");
    }

    @Override
    public String toString() {
        // Details appear shortened to the default width.
        return MoreObjects.toStringHelper(getClass()).add("id", id).add("status", status).add("workerId", workerId)
                .add("details", getLimitedDetails()).toString();
    }
}
