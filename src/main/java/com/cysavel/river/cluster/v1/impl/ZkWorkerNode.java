/*
 * Runs one worker of a group. It announces itself, watches its own assignments node and turns each
 * child that appears there into a running job. A new child is read from its job node, built by the
 * subclass's createJob and accepted, and it gets a data watcher that replaces the job when its
 * details change. A removed child stops the job. The jobs and jobWatchers maps, keyed by job ID,
 * are shared with the ZooKeeper callbacks, and finishing, rejecting or aborting a job deletes its
 * assignment and drops its entries. A lost or failed session stops the node.
 */
package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.AppGroup;
import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.api.WorkerNode;

import java.text.ParseException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZkWorkerNode implements WorkerNode, ZkSessionWatcher {

    private static final Logger log = LoggerFactory.getLogger(ZkWorkerNode.class);
    protected final ZkClient zC;
    protected final AppGroup group;
    protected final String root;
    protected final String assignmentPath;
    protected final String workerId;
    protected final String groupName;
    /**
     * Makes start and stop each run their body once per transition, even when called from several
     * threads.
     */
    protected AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Jobs this worker currently runs, by ID. An entry is added only after the job has been
     * accepted and its watcher started.
     */
    protected Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    protected ZkChildrenWatcher assignmentWatcher = null;
    /**
     * One data watcher per running job, watching its job node for detail changes.
     */
    protected Map<String, ZkDataWatcher> jobWatchers = new ConcurrentHashMap<String, ZkDataWatcher>();

    public ZkWorkerNode(ZkClient zC, String workerId, String groupName) {
        this.zC = zC;
        this.group = this.zC.getGroup(groupName);
        this.workerId = workerId;
        this.groupName = groupName;
        this.root = ZkPaths.getRoot(groupName);
        this.assignmentPath = ZkPaths.getAssignmentPath(root, workerId);
        log.info("Worker node {} for group {} created", workerId, groupName);
    }

    @Override
    public String getId() {
        return workerId;
    }

    /**
     * Returns a snapshot sorted by job ID; changes to it don't reach the worker.
     */
    public Map<String, Job> getJobs() {
        return new TreeMap<String, Job>(jobs);
    }

    @Override
    public void start() throws Exception {
        if (!zC.isConnected()) {
            throw new IllegalStateException("ZK connection is down. Worker can't start");
        }

        if (isRunning.compareAndSet(false, true)) {
            log.info("Starting worker node {} for group {}", workerId, groupName);
            // Registered under the worker ID so the session callbacks can stop this node; stop
            // removes it by the same key.
            zC.addSessionWatcher(workerId, this);
            group.announceWorker(workerId, getWorkerProperties());
            ChangeListener listener = new ChangeListener() {
                @Override
                public void onNewChild(String jobId) {
                    ZkWorkerNode.this.onNewJob(jobId);
                }

                @Override
                public void onChildDelete(String jobId) {
                    ZkWorkerNode.this.onJobDelete(jobId);
                }

                @Override
                public void onError(Exception e) {
                    ZkWorkerNode.this.onZkWatchError(e);
                }
            };

            // The children of /groups/<group>/assignments/<workerId> are job IDs, and each one
            // added or removed calls onNewJob or onJobDelete.
            assignmentWatcher = zC.watchChildren(assignmentPath, listener);
            log.info("Worker node {} for group {} started", workerId, groupName);
        }
    }

    @Override
    public void stop() {
        if (isRunning.compareAndSet(true, false)) {
            log.info("Stopping worker node {} for group {}", workerId, groupName);
            zC.removeSessionWatcher(workerId);
            // Each cleanup deletes the job's assignment and removes it from jobs during the loop,
            // which the ConcurrentHashMap iterator allows.
            for (Job job : jobs.values()) {
                cleanupJob(job);
            }
            try {
                // A failure to remove the worker is logged, and the stop continues so that the
                // watchers are still stopped.
                group.removeWorker(workerId);
            } catch (Throwable t) {
                log.warn("Error removing worker: {}", workerId);
            }
            if (assignmentWatcher != null) {
                zC.stopWatcher(assignmentWatcher);
            }
            // Stops any job watchers still left after the job cleanup above.
            for (ZkDataWatcher watcher : jobWatchers.values()) {
                zC.stopWatcher(watcher);
            }
            log.info("Worker node {} for group {} stopped", workerId, groupName);
        }
    }

    @Override
    public void onSessionUp() {
        // Ignore.
    }

    /**
     * A lost session or a ZooKeeper failure stops the node, and nothing here starts it again when
     * the session returns.
     */
    @Override
    public void onSessionDown() {
        stop();
    }

    @Override
    public void onZkFailure() {
        stop();
    }

    public void onNewJob(String jobId) {
        log.info("New assignment. JobId: {}", jobId);

        // The job is accepted, which writes RUNNING, and its watcher is started before it goes
        // into jobs. A read or parse failure therefore leaves no entry and rejects by ID, which
        // writes the REJECTED status directly.
        if (!jobs.containsKey(jobId)) {
            try {
                String jobPath = ZkPaths.getJobsPath(root, jobId);
                byte[] data = zC.getData(jobPath);
                String jobDetails = new String(data);
                Job job = createJob(jobId, workerId, jobDetails);
                log.info("Starting Job. {}", job);
                onNewJob(job);
                job.accept();
                startJobWatcher(jobId);
                jobs.put(jobId, job);
            } catch (KeeperException | InterruptedException e) {
                reject(jobId, String.format("Exception retriving work arg. ID:%s. Exception: %s", jobId, e.getMessage()));
            } catch (ParseException e) {
                reject(jobId, String.format("Failed to parse job. ID:%s. Exception: %s", jobId, e.getMessage()));
            }

        } else {
            String message = String.format("Current work set already contains ID %s", jobId);
            reject(jobId, message);
        }
    }

    private void startJobWatcher(final String jobId) {
        // A second watcher is never created for the same ID; the existing one stays.
        if (jobWatchers.containsKey(jobId)) {
            log.error("Job watcher exists. JobID: {}", jobId);
            return;
        }

        String jobPath = ZkPaths.getJobsPath(root, jobId);
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onDataChange(String path, byte[] newData) {
                modifyJob(jobId, new String(newData));
            }
        };

        // Stored under the job ID so stopJobWatcher can find and stop it.
        ZkDataWatcher watcher = zC.watchData(jobPath, listener, false, true);
        watcher.ignoreExisting();
        watcher.setName("workerMod " + jobId);
        jobWatchers.put(jobId, watcher);
    }

    private void modifyJob(String jobId, String jobDetails) {
        log.info("Job modification detected. JobID: {}", jobId);
        Job job = jobs.get(jobId);
        if (job == null) {
            log.error("Job not found. JobID: {}", jobId);
            return;
        }

        // The modified job is built from the new text and replaces the old one in jobs after
        // onJobModify. If parsing fails, the tracked job stays unchanged and no callback is made.
        Job newJob;
        try {
            newJob = createJob(jobId, workerId, jobDetails);
        } catch (ParseException e) {
            log.error("Failed to create the modified job. Stopping the original job. JobID: {}", jobId);
            return;
        }
        onJobModify(jobId, newJob.getDetails());
        jobs.put(jobId, newJob);
    }

    private void stopJob(String jobId) {
        onJobStop(jobId);
        jobs.remove(jobId);
    }

    private void onJobDelete(String jobId) {
        // Runs when the assignment node disappears. The job is stopped only if it is still
        // tracked.
        if (jobs.containsKey(jobId)) {
            stopJob(jobId);
        }

        if (jobWatchers.containsKey(jobId)) {
            stopJobWatcher(jobId);
        }
    }

    protected void reject(String jobId, String reason) {
        log.info("Rejecting Job: {}, Reason: {}", jobId, reason);
        Job job = jobs.get(jobId);
        // An untracked job has no Job object, so REJECTED is written straight to its status node
        // with the reason as the argument.
        if (job == null) {
            ZkJob.createOrUpdateStatus(zC, ZkPaths.getRoot(groupName), jobId, Job.JobStatus.REJECTED, reason);
        } else {
            job.reject(reason);
            cleanupJob(job);
        }
    }

    protected void reject(Job job, String message) {
        log.info("Rejecting Job: {}, Reason: {}", job.getId(), message);
        job.reject(message);
        cleanupJob(job);
    }

    protected void finish(Job job) {
        log.info("Finishing Job: {}", job.getId());
        job.finish();
        cleanupJob(job);
    }

    protected void abortJobs(String reason) {
        for (Job job : jobs.values()) {
            abortJob(job, reason);
        }
    }

    protected void abortJob(Job job, String reason) {
        job.abort(reason);
        cleanupJob(job.getId());
    }

    private void cleanupJob(final Job job) {
        stopJobWatcher(job.getId());
        cleanupAssignment(job);
    }

    /**
     * If the job is no longer tracked, a Job with empty details is fetched from the group so that
     * its assignment can still be removed.
     */
    private void cleanupJob(final String jobId) {
        stopJobWatcher(jobId);
        Job job = jobs.get(jobId);
        if (job == null) {
            job = group.getJob(jobId, workerId, "");
        }
        cleanupAssignment(job);
    }

    private void stopJobWatcher(String jobId) {
        ZkDataWatcher jobWatcher = jobWatchers.get(jobId);
        if (jobWatcher != null) {
            zC.stopWatcher(jobWatcher);
            jobWatchers.remove(jobId);
        } else {
            // A missing watcher is only logged, and cleanup goes on.
            log.error("Job Watcher not found. JobID: {}", jobId);
        }
    }

    private void cleanupAssignment(Job job) {
        try {
            // unassign deletes this worker's assignment node. The NoNodeException case covers a
            // node that is already gone.
            job.unassign();
        } catch (KeeperException.NoNodeException e) {
            // Assignment is already gone.
        } catch (Exception e) {
            log.error(String.format("Error while cleanining up assignment. JobID: %s", job.getId()), e);
        }

        // Remove from local jobs regardless
        jobs.remove(job.getId());
    }

    // ***** Abstract methods *****
    protected abstract Job createJob(String jobId, String workerId, String jobDetails) throws ParseException;

    /**
     * Watch errors are only logged; subclasses can override this to react.
     */
    protected void onZkWatchError(Exception e) {
        log.warn("ZK Watch error: {}", e.getMessage());
    }

    /**
     * Published with the worker announcement. The base set holds only the group name, and
     * subclasses can override this to add more.
     */
    protected Properties getWorkerProperties() {
        Properties props = new Properties();
        props.put("group", groupName);
        return props;
    }
}
