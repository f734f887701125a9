package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.Job;
import com.cysavel.river.cluster.v1.api.ManagerNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager in a group. The manager with the lowest sorted ID leads: it tracks workers, assigns
 * each new job to the least loaded worker, and runs periodic assignment checks and job archiving.
 */
public class ZkManagerNode implements ManagerNode, ZkSessionWatcher {
	final static Logger log = LoggerFactory.getLogger(ZkManagerNode.class);

	/**
	 * All intervals are in milliseconds.
	 */
	private static final int DEFAULT_INTEGRITY_CHECK_INTERVAL = 60 * 1000;
	/**
	 * The default minimum age for archiving.
	 */
	private static final int DEFAULT_JOB_ARCHIVE_THRESHOLD = 60 * 60 * 1000;
	private static final int DEFAULT_JOB_ARCHIVE_INTERVAL = 60 * 60 * 1000;


	/**
	 * Describes behaviors and settings for the manager node.
	 */
	protected boolean integrityCheckerEnabled = true;
	protected boolean jobArchivingEnabled = true;

	/**
	 * Cross reference to the application's ZooKeeper client. Simplifies
	 * access to ZK related functionality.
	 */
	final protected ZkClient zC;

	/**
	 * Cross reference to the group admin object.
	 */
	final protected ZkAppGroup group;

	/**
	 * Manager ID of this instance. Uniquely identifies this node in a group.
	 */
	final protected String managerId;

	/**
	 * Group name for this node.
	 */
	final protected String groupName;

	/**
	 * Root path for this group in ZK.
	 */
	final protected String root;


	/**
	 * Flag indicating whether this manager instance is running.
	 */
	protected AtomicBoolean isRunning = new AtomicBoolean();
	/**
	 * Flag indicating whether this manager instance is the elected leader.
	 */
	protected volatile boolean isLeader;

	/**
	 * Watches for changes to the list of Manager instances.
	 */
	private ZkChildrenWatcher managerListWatcher;

	/**
	 * Watches for changes to the list of worker nodes.
	 */
	protected ZkChildrenWatcher workerStatusWatcher;

	/**
	 * Watches for new Job submissions.
	 */
	protected ZkChildrenWatcher newJobWatcher;

	/**
	 * List of manager nodes in the group.
	 */
	protected List<String> managers;

	/**
	 * Cache of nodes in the group.
	 */
	protected Map<String, NodeInfo> workers = new ConcurrentHashMap<>();

	/**
	 * Cache of Jobs assigned to nodes in the group.
	 */
	protected Map<String, Job> jobs = new ConcurrentHashMap<>();

	/**
	 * Cache of open Job watchers.
	 */
	protected Map<String, ZkDataWatcher> jobStatusWatchers = new ConcurrentHashMap<>();

	/**
	 * Job scheduler for periodic integrity checks.
	 */
	private Timer integrityCheckTimer;
	/**
	 * Interval at which to run integrity checks.
	 */
	private int integrityCheckInterval = DEFAULT_INTEGRITY_CHECK_INTERVAL;

	/**
	 * Job scheduler for periodic job management.
	 */
	private Timer jobArchiveTimer;
	/**
	 * Interval at which to check for jobs to archive.
	 */
	private int jobArchiveInterval = DEFAULT_JOB_ARCHIVE_INTERVAL;

	/**
	 * Minimum age before a job is eligible for archival.
	 */
	private int jobArchiveThreshold = DEFAULT_JOB_ARCHIVE_THRESHOLD;

	public ZkManagerNode(ZkClient zookeeperClient, String managerId, String groupName) {
		this.zC = zookeeperClient;
		this.managerId = managerId;
		this.groupName = groupName;
		this.group = zookeeperClient.getGroup(groupName);

		this.isLeader = false;

		this.managerListWatcher = null;
		this.workerStatusWatcher = null;
		this.newJobWatcher = null;


		// Every ZooKeeper path this manager uses is built from this group root.
		this.root = ZkPaths.getRoot(groupName);

		log.info("Manager created. ID: {}, Group: {} ", managerId, groupName);
	}

	@Override
	public String getId() {
		return managerId;
	}

	@Override
	public boolean isLeader() {
		return isLeader;
	}

	@Override
	public Set<String> getWorkers() {
		// This is a live view of the worker map's keys, so it reflects later additions and
		// removals.
		return workers.keySet();
	}

	@Override
	public List<String> getPeers() {
		// null until the first non-empty manager list arrives.
		return managers;
	}

	@Override
	public Map<String, Job> getJobs() {
		// Returns a copy sorted by job ID, so callers cannot change the cache.
		return new TreeMap<>(jobs);
	}

	@Override
	public void start() throws Exception {
		// This is checked before the running flag changes, so start can be retried after a
		// failure.
		if (!zC.isConnected()) {
			throw new IllegalStateException("ZK connection is down. Manager can't start");
		}

		// compareAndSet makes start run once. A second call while running does nothing.
		if (isRunning.compareAndSet(false, true)) {
			log.info("Starting manager. ID: {}, Group: {}", managerId, groupName);

			// The session watcher is registered first so that a session loss stops this manager.
			zC.addSessionWatcher(managerId, this);

			startManagerListWatcher();

			// The announcement comes after the list watcher is in place, so this manager's own
			// entry arrives as a list change and triggers the election.
			group.announceManager(managerId);

			log.info("Manager started. ID: {}, Group: {} ", managerId, groupName);
		}
	}

	@Override
	public void stop() {
		// stop runs only once, even when it is reached from onSessionDown, onZkFailure and an
		// explicit call.
		if (isRunning.compareAndSet(true, false)) {
			log.info("Stopping manager. ID: {}, Group: {}", managerId, groupName);
			zC.removeSessionWatcher(managerId);

			// Leader duties are dropped before this manager leaves the list, so another manager
			// can take over.
			if (isLeader) {
				resignLeadership();
			}

			zC.stopWatcher(managerListWatcher);
			group.removeManager(managerId);

			if (workerStatusWatcher != null) {
				zC.stopWatcher(workerStatusWatcher);
			}
			log.info("Manager stopped. ID: {}, Group: {} stopped", managerId, groupName);
		}
	}

	@Override
	public void onSessionUp() {
		// Ignore. If we were the leader, we've resigned or are about to resign due to the
		// session expiration.
	}

	@Override
	public void onSessionDown() {
		stop();
	}

	@Override
	public void onZkFailure() {
		// There was an unrecoverable failure with the ZK connection. Nothing to do but stop.
		stop();
	}

	public void setJobArchiving(boolean enable) {
		this.jobArchivingEnabled = enable;

		// Disabling stops a running timer. Enabling does not start one; that happens at the next
		// becomeLeader.
		if (!this.jobArchivingEnabled && this.jobArchiveTimer != null) {
			stopJobArchiver();
		}
	}

	public void setJobArchiveInterval(int intervalMs) {
		int prevValue = this.jobArchiveInterval;
		this.jobArchiveInterval = intervalMs;

		// The timer restarts only if it is running and the value changed. A stopped timer picks up
		// the new interval when it next starts.
		if (this.jobArchiveTimer != null && this.jobArchiveInterval != prevValue) {
			// Job archive timer is running and the value has changed. Reset it with the new interval.
			stopJobArchiver();
			startJobArchiver();
		}
	}

	public void setArchiveThresold(int thresholdMs) {
		jobArchiveThreshold = thresholdMs;
	}

	public void setIntegrityCheck(boolean enable) {
		this.integrityCheckerEnabled = enable;

		if (!enable && this.integrityCheckTimer != null) {
			stopIntegrityChecker();
		}

	}

	public void setIntegrityCheckInterval(int intervalMs) {
		int prevValue = this.integrityCheckInterval;

		this.integrityCheckInterval = intervalMs;

		if (this.integrityCheckTimer != null && this.integrityCheckInterval != prevValue) {
			// Integrity check timer is running, but the interval has changed. Reset it.
			stopIntegrityChecker();
			startIntegrityChecker();
		}


	}

	/**
	 * Starts a watcher on the Manager list.
	 */
	protected void startManagerListWatcher() {

		ChangeListener listener = new ChangeListener() {
			@Override
			public void onChildrenChange(List<String> children) {
				onManagerListChange(children);
			}

			@Override
			public void onError(Exception e) {
				onZkWatchError(e);
			}
		};

		String managerPath = ZkPaths.getManagersPath(root);
		managerListWatcher = zC.watchChildren(managerPath, listener);
	}

	/**
	 * Callback that is invoked when the Manager list changes. An empty list is ignored. When the
	 * list has entries, the list is sorted in ascending order and the manager with the lowest
	 * value is the leader.
	 *
	 * @param children List of children (manager IDs).
	 */
	private void onManagerListChange(List<String> children) {
		log.info("Manager list changed. New List: {}", children);

		// An empty list leaves managers and the current leadership state unchanged.
		if (children.size() == 0) {
			// Manager List is empty. Either something went wrong with the client connection, or
			// we're shutting down. Either way, we can't do anything successfully here.
			return;
		}

		Collections.sort(children);
		this.managers = children;

		// Leadership goes to the first ID in String order. Every manager sorts the same list, so
		// all of them agree on one leader.
		if (children.get(0).equals(this.managerId)) {
			// We're the lowest numbered manager and the leader. If we're not the current leader,
			// set up to become the leader.

			if (!isLeader) {
				// The flag is set before becomeLeader so that new-job callbacks fired by the
				// watchers it starts pass the leader check in onNewJob.
				isLeader = true;
				becomeLeader();
			}
		} else {
			// Another manager was chosen as the leader. If we're currently the leader, stop
			// all leader related activity.

			if (isLeader) {
				resignLeadership();
			}
		}
	}

	@Override
	public void becomeLeader() {
		log.info("Manager is becoming leader. ID: {}, Group: {}", managerId, groupName);

		// Set up a watcher for worker status changes
		startWorkerNodeWatcher();

		group.announceLeader(managerId);

		// Load Jobs and assignments.
		if (!loadState()) {
			// loadState has already resigned on failure, so no job watcher or timer is started.
			return;
		}

		// Set up a watcher for job changes
		startJobQueueWatcher();

		// Kick off the integrity checker
		if (integrityCheckerEnabled) {
			startIntegrityChecker();
		}

		if (jobArchivingEnabled) {
			startJobArchiver();
		}

		// Notify all other managers that we're the leader
		group.announceLeader(managerId);

		log.info("Manager is now the Leader. ID: {}, Group: {}", managerId, groupName);
	}


	@Override
	public void resignLeadership() {
		log.info("Stopping leader. ID: {}", managerId);

		stopIntegrityChecker();
		stopJobArchiver();

		isLeader = false;
		if (newJobWatcher != null) {
			zC.stopWatcher(newJobWatcher);
			newJobWatcher = null;
		}
		if (workerStatusWatcher != null) {
			zC.stopWatcher(workerStatusWatcher);
			workerStatusWatcher = null;
		}

		for (ZkDataWatcher watcher : jobStatusWatchers.values()) {
			zC.stopWatcher(watcher);
		}
		jobStatusWatchers.clear();

		workers.clear();
		jobs.clear();


		log.info("Stopped leader. ID: {}", managerId);
	}


	/**
	 * Workers load before assignments because dead-worker detection depends on the worker map.
	 * Dead-worker cleanup happens before root jobs are read.
	 */
	private boolean loadState() {
		// Retrieve the list of Jobs and the current assignments.

		// Clear out the cached list. We're getting it with fresh data from ZK.
		jobs.clear();

		// Temporary list for storing job assignment information from ZK. The assignments are removed
		// from the list as they are accounted for. When processing is complete, this list will contain
		// stale assignments that need to be cleared out.
		Map<String, Job> assignments = new ConcurrentHashMap<>();

		// Temporary list with already loaded jobs. Useful for determining whether it's ok to create
		// a new assignment based on existing jobs.
		Map<String, Job> rootJobs = new ConcurrentHashMap<>();

		// Cross reference worker list.
		if (!loadActiveWorkers()) {
			log.error("Failed to load Workers. Resigning.");
			resignLeadership();
			return false;
		}

		List<String> deadWorkers = new ArrayList<>();
		log.info("Loading assignments");
		if (!getAssignmentsAndDeadWorkers(assignments, deadWorkers)) {
			log.error("Failed to load assignments. Resigning.");
			resignLeadership();
			return false;
		}
		log.info("Loaded {} assignments.", assignments.size());

		if (deadWorkers.size() > 0) {
			for (String workerId : deadWorkers) {
				cleanupAssignmentsForDeadWorker(workerId);
			}
		}

		log.info("Loading Jobs");
		if (!getJobs(rootJobs, true)) {
			log.error("Failed to load root jobs. Resigning");
			resignLeadership();
			return false;
		}

		checkAndFixAssignments(rootJobs, assignments);

		log.info("Added {} jobs", jobs.size());
		return true;
	}

	private boolean loadActiveWorkers() {
		log.info("Loading Workers");

		// Clearing resets every load to 0. Loads are rebuilt by addJob while assignments are
		// matched.
		workers.clear();

		String path = ZkPaths.getWorkerPath(root);
		List<String> children;

		try {
			children = zC.getChildren(path);
		} catch (KeeperException | InterruptedException e) {
			log.error("Error retrieving nodes under {}. Message: {}", path, e.getMessage());
			return false;
		}

		if (children != null) {
			for (String workerId : children) {
				addWorker(workerId);
			}
		}
		log.info("Loaded workers. Count: {}", workers.size());
		return true;
	}

	/**
	 * Retrieves an up to date list of all job assignments as well as a list of all workers that have
	 * been assigned but do not exist anymore.
	 *
	 * @param assignments List of job assignments, keyed by the job ID.
	 * @param deadWorkers List of workers that were assigned jobs but don't exist anymore.
	 * @return - Whether retrieved was successful.
	 */
	private boolean getAssignmentsAndDeadWorkers(Map<String, Job> assignments, List<String> deadWorkers) {

		String path = ZkPaths.getAssignmentPath(root);
		List<String> children;

		try {
			children = zC.getChildren(path);
		} catch (KeeperException | InterruptedException e) {
			log.error("Error retrieving nodes. Path: {}, Message: {}", path, e.getMessage());
			return false;
		}

		if (children != null) {
			for (String workerId : children) {

				// An assignment node whose worker is not in the freshly loaded worker map is
				// treated as a dead worker. This is why loadActiveWorkers must run first.
				if (workers.containsKey(workerId)) {
					getAssignments(workerId, assignments);
				} else {
					deadWorkers.add(workerId);
				}

			}
		}
		return true;
	}

	/**
	 * Deletes all assignment entries for the specified worker.
	 *
	 * @param workerId ID of the worker that is no longer available.
	 */
	private void cleanupAssignmentsForDeadWorker(String workerId) {
		log.debug("Checking assignments for dead worker. WorkerID {}", workerId);
		String assignmentPath = ZkPaths.getAssignmentPath(root, workerId);
		try {
			List<String> jobs = zC.getChildren(assignmentPath);

			if (jobs.size() > 0) {
				log.info("Removing assignments for dead worker. WorkerID {}, Count: {}", workerId, jobs.size());
				for (String jobId : jobs) {
					log.info("Removing assignment. JobID: {}", jobId);
				}
			} else {
				log.info("Dead worker had no assigned jobs. WorkerID: {}", workerId);
			}

			// The whole assignment subtree is deleted; the loop above only logs. Any failure is
			// logged and swallowed so the remaining dead workers are still processed.
			zC.deleteRecursive(assignmentPath);
		} catch (Exception e) {
			log.error("Error removing assignments for dead worker", e);
		}

	}

	/**
	 * Populates the list of job assignments for this worker.
	 *
	 * @param workerId    ID of the worker.
	 * @param assignments Job assignment data is returned in this map.
	 */
	private void getAssignments(String workerId, Map<String, Job> assignments) {

		log.debug("Loading Jobs for worker. WorkerID: {}", workerId);
		List<String> children = null;
		String path = ZkPaths.getAssignmentPath(root, workerId);

		try {
			children = zC.getChildren(path);
		} catch (KeeperException | InterruptedException e) {
			log.error("Error retrieving nodes. Path: {}, Message: {}", path, e.getMessage());
		}

		// If the children cannot be read, this worker contributes no assignments and loading
		// carries on.
		if (children == null) {
			return;
		}

		for (String jobId : children) {
			try {
				Job job = group.getJob(jobId, workerId, null);
				assignments.put(jobId, job);
			} catch (Exception e) {
				log.error("Error loading job from assignments. WorkerID: {}, JobID: {}", workerId, jobId);
			}
		}


	}

	/**
	 * Cross-checks the list of jobs retrieved from the job queue against the list of assignments
	 * currently stored in ZooKeeper.
	 * <p>
	 * The rootJobs map contains all jobs that are present in the system. The assignments list contains a list
	 * of jobs that we thought were running, but the workers may have crashed or been shut down.
	 * <p>
	 * Look through the list of running jobs. Check the assignments for each job and handle any
	 * inconsistencies between the job list and assignments list.
	 *
	 * @param rootJobs    List of jobs from the root node.
	 * @param assignments List of worker assignments.
	 */
	private void checkAndFixAssignments(Map<String, Job> rootJobs, Map<String, Job> assignments) {
		// Order matters. Dead-worker and mismatched entries are removed first, so
		// addConsistentJobs only matches assignments that survived both checks. Whatever is left
		// afterwards had no running root job.
		unassignJobsAssignedToDeadWorkers(assignments);

		unassignInconsistentAssignments(rootJobs, assignments);

		addConsistentJobs(rootJobs, assignments);


		// Assignments list should have been cleaned up and every assignment matched to a job. So at this
		// point, the list should be empty.
		if (assignments.size() > 0) {
			// This is almost certainly a non-fatal error.
			log.error("Leftover assignment list should be empty. Size: {}", assignments.size());
		}

		// Request status change watchers on each of the jobs in the cached list
		for (Job job : jobs.values()) {
			startJobWatcher(job.getId());
		}

		log.info("Loaded {} Jobs", jobs.size());
	}

	/**
	 * Loops through the running root jobs and matches up each job with a valid worker. Assumes that the
	 * assignment list is populated with valid jobs (i.e. called AFTER
	 * {@link ZkManagerNode#unassignInconsistentAssignments(Map, Map)}
	 *
	 * @param rootJobs    Map of Jobs retrieved from the root jobs node.
	 * @param assignments Map of Jobs retrieved from the worker assignments node.
	 */
	private void addConsistentJobs(Map<String, Job> rootJobs, Map<String, Job> assignments) {

		for (Job job : rootJobs.values()) {

			// Assignments of skipped, non-running jobs are not removed here, so they stay in the
			// map and show up in the leftover count.
			if (!job.isRunning()) {
				// Skip over jobs that are no longer running.
				continue;
			}

			Job assignedJob = assignments.get(job.getId());

			if (assignedJob == null) {
				// A running job with no assignment gets a worker now or is rejected.
				assignOrReject(job.getId());
			} else {
				// The worker ID is taken from the assignment, which has already been checked
				// against the job's own worker ID.
				addJob(assignedJob.getWorkerId(), job.getId());
			}

			assignments.remove(job.getId());
		}
	}

	/**
	 * Term "dead worker" refers to a worker node that was previously assigned one or more jobs. They
	 * job is supposed to be running on that worker node. However, that node is no longer available
	 * meaning the job has stopped working as well. This method loops through the assignments and
	 * unassigns those jobs.
	 *
	 * @param assignments Job-to-Node assignments.
	 */
	private void unassignJobsAssignedToDeadWorkers(Map<String, Job> assignments) {

		for (Job job : assignments.values()) {

			if (!workers.containsKey(job.getWorkerId())) {

				// The index has the job assigned to a node that isn't in our node list. That node is no
				// longer alive and its jobs should be unassigned. The master should recognize that the
				// job is unassigned and reassign at its discretion.
				//
				log.info("Unassigning job running at dead worker. WorkerID: {}, JobID: {}", job.getWorkerId(), job.getId());
				try {
					job.unassign();
				} catch (Exception e) {
					log.error("Error unassigning Job. JobID: " + job.getId(), e);
				}
				// Removing while iterating is allowed because the map is a ConcurrentHashMap,
				// whose iterators are weakly consistent and never throw
				// ConcurrentModificationException. The temporary maps in loadState and
				// removeDeadWorkers rely on this.
				assignments.remove(job.getId());

			}

		}
	}

	/**
	 * Cross-checks the Job list and Assignments list looking for inconsistencies between the two.
	 *
	 * @param rootJobs    List of all jobs.
	 * @param assignments Jobs and the workers they are assigned to.
	 */
	private void unassignInconsistentAssignments(Map<String, Job> rootJobs, Map<String, Job> assignments) {
		for (Job job : rootJobs.values()) {

			Job assignedJob = assignments.get(job.getId());

			if (assignedJob != null) {

				String assignedWorker = assignedJob.getWorkerId();

				// If the assignment and the job disagree on the worker, the job is unassigned and
				// then handled like an unassigned running job in addConsistentJobs.
				if (!isSame(assignedWorker, job.getWorkerId())) {
					// An assignment exists, but is not the same as the worker ID stored in the job. Data
					// is inconsistent. Unassign the job from the current worker and check whether a new
					// assignment needs to be made.
					//
					log.error("Job assignment inconsistent. Unassigning. JobID: {}", job.getId());

					try {
						job.unassign();
					} catch (Exception e) {
						log.error("Error unassigning Job. JobID: " + job.getId(), e);
					}

					// Now that this job is unassigned, remove it from the assignment list.
					assignments.remove(job.getId());
				}

			}
		}

	}

	private void startIntegrityChecker() {

		// A cancelled Timer cannot be reused, so each start creates a new one.
		// stopIntegrityChecker cancels it and clears the field.
		integrityCheckTimer = new Timer("intChk-" + managerId);

		integrityCheckTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				removeDeadWorkers();
			}
		}, integrityCheckInterval, integrityCheckInterval);
	}

	private void removeDeadWorkers() {
		// The timer thread can still fire after the connection drops or leadership is lost, before
		// cancel takes effect.
		if (!zC.isConnected()) {
			log.info("ZK connection down. Skipping integrity checks");
			return;
		}

		// Only the leader may delete assignment nodes.
		if (!this.isLeader) {
			log.warn("Not leader. Skipping integrity checks");
			return;
		}

		log.info("Checking ZK integrity");

		Map<String, Job> assignments = new ConcurrentHashMap<>();
		List<String> deadWorkers = new ArrayList<>();

		if (!getAssignmentsAndDeadWorkers(assignments, deadWorkers)) {
			log.error("Error loading assignments");
			return;
		}

		if (deadWorkers.size() > 0) {
			for (String workerId : deadWorkers) {
				this.cleanupAssignmentsForDeadWorker(workerId);
			}
		}

		log.info("Integrity check complete");

	}

	private void stopIntegrityChecker() {
		if (integrityCheckTimer != null) {
			integrityCheckTimer.cancel();
		}
		integrityCheckTimer = null;
	}

	/**
	 * Starts the Job archiving timer, which periodically archives jobs that are old enough.
	 */
	private void startJobArchiver() {
		jobArchiveTimer = new Timer("jobArch-" + managerId);

		jobArchiveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				archiveOldJobs();
			}
		}, jobArchiveInterval, jobArchiveInterval);
	}

	/**
	 * Loops through the list of jobs to determine which jobs should be archived.
	 */
	private void archiveOldJobs() {
		if (!zC.isConnected()) {
			log.info("ZK connection down. Skipping job archival");
			return;
		}

		if (!this.isLeader) {
			log.warn("Not leader. Skipping job archival");
			return;
		}

		log.info("Starting job archival");

		Map<String, Job> rootJobs = new ConcurrentHashMap<>();

		// false loads every job, not only running ones, so finished jobs can be archived.
		if (getJobs(rootJobs, false)) {

			for (Job job : rootJobs.values()) {
				// The threshold is read on every run, so setArchiveThresold takes effect on the
				// next pass.
				if (job.shouldArchive(jobArchiveThreshold)) {
					archiveJob(job);
				}
			}
		}
		log.info("Finished job archival");
	}

	private void stopJobArchiver() {
		if (jobArchiveTimer != null) {
			jobArchiveTimer.cancel();
		}
		jobArchiveTimer = null;
	}

	/**
	 * Starts a watcher on the Workers node.
	 */
	protected void startWorkerNodeWatcher() {

		ChangeListener listener = new ChangeListener() {
			@Override
			public void onNewChild(String node) {
				onWorkerAdd(node);
			}

			@Override
			public void onChildDelete(String node) {
				onWorkerRemove(node);
			}

			@Override
			public void onError(Exception e) {
				onZkWatchError(e);
			}
		};

		String workerStatusPath = ZkPaths.getWorkerPath(root);
		workerStatusWatcher = zC.watchChildren(workerStatusPath, listener);

	}

	/**
	 * Callback method that is invoked when a new worker node comes online.
	 *
	 * @param workerId ID of the worker node that became available.
	 */
	@Override
	public void onWorkerAdd(String workerId) {
		if (workers.containsKey(workerId)) {
			log.info("Worker already in list. WorkerID: {}", workerId);
			return;
		}
		log.info("New worker detected. Group: {}, WorkerId: {}", groupName, workerId);

		addWorker(workerId);
	}


	/**
	 * Callback method that is invoked when a worker node goes offline.
	 *
	 * @param workerId ID of the worker node that went offline.
	 */
	@Override
	public void onWorkerRemove(String workerId) {
		log.info("Worker remove detected. Group: {}, WorkerId: {}", groupName, workerId);
		if (workers.containsKey(workerId)) {

			removeWorker(workerId);
			log.info("Worker removed. Group: {}, WorkerId: {}", groupName, workerId);
			// The worker is removed before reassignment so findNodeForJob cannot pick the worker
			// that just went away.
			reassignJobs(workerId);

		} else {
			log.info("Worker not found. Group: {}, WorkerId: {}", groupName, workerId);

		}
	}

	/**
	 * Fetches the worker node information and adds it to the list of managed workers.
	 *
	 * @param workerId ID of the worker that became available.
	 */
	private void addWorker(String workerId) {
		log.info("Adding worker: WorkerID: {}", workerId);
		Properties props = null;
		if (!workers.containsKey(workerId)) {
			try {
				byte[] data = zC.getData(ZkPaths.getWorkerPath(root, workerId));
				// If the read fails, props stays null and the worker is still added with null
				// properties. The bytes are decoded with the platform default charset.
				props = ZkUtil.toProperties(new String(data));
			} catch (KeeperException | InterruptedException e) {
				log.info("Failed to read worker properties: WorkerID{}", workerId, e);
			}

			workers.put(workerId, new NodeInfo(workerId, props));
		} else {
			log.info("Worker already in list: WorkerID: {}", workerId);
		}
	}

	/**
	 * Removes the worker from the list of managed workers.
	 *
	 * @param workerId ID of the worker that went offline.
	 */
	private void removeWorker(String workerId) {
		workers.remove(workerId);
	}

	/**
	 * Loops through the list of jobs in this group. If filterByRunning is true, then only running
	 * jobs are retrieved. If filterByRunning is false, then all jobs that have not been deleted
	 * are returned.
	 *
	 * @param jobsMap         Map into which loaded jobs are placed.
	 * @param filterByRunning If true, only running jobs are requested. If false, all non-deleted jobs
	 *                        are requested.
	 * @return True on success, false otherwise.
	 */
	protected boolean getJobs(Map<String, Job> jobsMap, boolean filterByRunning) {

		List<String> children;

		try {
			children = zC.getChildren(ZkPaths.getJobsPath(root));
		} catch (KeeperException | InterruptedException e) {
			log.error("Error retrieving nodes under {}. Message: {}", ZkPaths.getJobsPath(root), e.getMessage());
			return false;
		}

		// A null child list counts as no jobs. A job that fails to load is logged and skipped, and
		// the call still returns true.
		if (children != null) {
			for (String jobId : children) {

				try {
					Job job = group.loadJob(jobId);

					if (filterByRunning) {
						if (job.isRunning()) {
							jobsMap.put(jobId, job);
						}
					} else {
						jobsMap.put(jobId, job);
					}
				} catch (Exception e) {
					log.error(String.format("Failed to load job from Jobs Root. JobID: %s", jobId), e);
				}
			}
		}
		return true;
	}

	/**
	 * Sets up a watcher on the root job queue. When a new job is received, onNewJob is invoked
	 * and the job is assigned or rejected (if no worker is available).
	 */
	protected void startJobQueueWatcher() {

		String jobsPath = ZkPaths.getJobsPath(root);

		newJobWatcher = zC.watchChildren(jobsPath, new ChangeListener() {

			@Override
			public void onNewChild(String jobId) {
				onNewJob(jobId);            // Pass the job to the Manager
			}

			@Override
			public void onChildDelete(String jobId) {
				onJobDelete(jobId);
			}

			@Override
			public void onError(Exception e) {
				onZkWatchError(e);
			}

		});

	}

	protected void onNewJob(String jobId) {
		// Only the leader assigns. Any other manager marks the job REJECTED.
		if (!isLeader) {
			// We shouldn't ever be notified if this isn't the leader. But just in case, check and
			// reject if not the leader.
			//
			String message = String.format("Non-Leader received Job notification. NodeID: %s, Group: %s, JobID: %s",
					this.managerId, this.groupName, jobId);
			reject(jobId, message);
			return;
		}

		if (jobs.containsKey(jobId)) {
			log.info("Job already in list. JobID: {}", jobId);
			return;
		}

		// The status watcher is started before assignment. startJobWatcher also ignores
		// duplicates.
		if (!jobStatusWatchers.containsKey(jobId)) {
			startJobWatcher(jobId);
		}

		log.info("New Job. Group: {}, JobId: {}", groupName, jobId);

		assignOrReject(jobId);
	}


	/**
	 * Handles job cancellation requests.
	 *
	 * @param jobId ID of the deleted job.
	 */
	protected void onJobDelete(String jobId) {
		log.info("Job deleted. Group: {}, JobId: {}", groupName, jobId);

		Job job = jobs.get(jobId);

		if (job == null) {
			log.error("Job {} not found", jobId);
		} else {
			try {
				// The watcher goes first, so it is stopped even if unassigning fails.
				stopWatchers(jobId);
				job.unassign();
				log.info("Job cancel requested: {}", jobId);
			} catch (Exception e) {
				log.error("Error cancelling job. Reason: {}", e.getMessage());
			}
		}


		// Removed from the cache whether or not it was found or unassigned.
		jobs.remove(jobId);
	}

	private void assignOrReject(String jobId) {
		String workerId = findNodeForJob(jobId);
		if (workerId == null) {
			String error = String.format("No available nodes. Could not start Job : %s", jobId);
			reject(jobId, error);
			return;
		}

		// At this point, we have a valid job ID and worker ID
		assign(workerId, jobId);

		// assign may have rejected the job, in which case it is not cached.
		if (!jobs.containsKey(jobId)) {
			// Job should be in cached list after call to assign. This should never happen,
			// but just in case...
			//
			log.error("Sanity check failed. Job not in cached list. JobId: {}", jobId);
		}
	}

	protected void assign(String workerId, String jobId) {

		// Load the job, not the status info.
		Job job = group.getJob(jobId, workerId, null);

		try {
			job.assign(workerId);

		} catch (Exception e) {
			String message = String.format("Failed to create Job assignment. JobID: %s, NodeID: %s, Reason: %s",
					jobId, workerId, e.getMessage());
			// A failed assignment leaves the job with REJECTED status, outside the cache and
			// without a new status watcher.
			reject(jobId, message);
			return;
		}

		// If we got this far, assignment was successfully created. Add the job to the list
		addJob(workerId, jobId);
		startJobWatcher(jobId);

		log.info(String.format("Job assigned. Group: %s, Assignee: %s, JobID: %s", groupName, workerId, jobId));

	}

	/**
	 * Search through the job queue and find all jobs assigned to the specified worker ID and reassign
	 * those jobs.
	 *
	 * @param workerId Unique ID of the worker that went offline.
	 */
	protected void reassignJobs(String workerId) {
		ArrayList<Job> workerJobs = new ArrayList<>();

		// The job queue is cached in memory. Loop through the jobs and add any jobs running on
		// the specified worker ID to a temporary list. We build this list separately because we
		// don't want to concurrently modify the job list.
		for (Job job : jobs.values()) {
			if (workerId.equals(job.getWorkerId())) {

				workerJobs.add(job);
			}
		}

		for (Job job : workerJobs) {
			reassignJob(workerId, job);
		}
	}

	protected void reassignJob(String workerId, Job job) {
		String newWorkerId = findNodeForJob(job.getId());
		if (newWorkerId == null) {
			String error = String.format("No available nodes. Could not reassign Job : %s", job.getId());
			log.error(error);
			// No worker is available: the job is rejected and no load changes.
			job.reject("No available Nodes");
			return;
		}

		log.info("Reassigning job from worker. JobID: {}, WorkerID: {}", job.getId(), workerId);
		try {
			// Unassign failures are ignored so that reassignment still goes ahead.
			if (job.isAssignmentValid()) {
				job.unassign();
			}
		} catch (Exception e) {
			// Do Nothing
		}
		// In the onWorkerRemove path the worker is already gone from the map, so changeLoad
		// ignores this decrement.
		changeLoad(workerId, -1);

		try {
			job.assign(newWorkerId);
			// Load is counted only when the new assignment succeeds.
			changeLoad(newWorkerId, 1);

		} catch (Exception e) {
			String message = String.format("Failed to create Job assignment. JobID: %s, WorkerID: %s, Reason: %s",
					job.getId(), workerId, e.getMessage());
			job.reject(message);
		}
	}

	protected void startJobWatcher(String jobId) {

		if (jobStatusWatchers.containsKey(jobId)) {
			// There is a status watcher in place
			log.info("Job status watcher exists. Ignoring. JobID: {}", jobId);
			return;
		}

		String jobStatusPath = ZkPaths.getJobStatusPath(root, jobId);

		ChangeListener listener = new ChangeListener() {
			@Override
			public void onDataChange(String path, byte[] newData) {
				onJobStatusChange(jobId, new String(newData));
			}
		};

		ZkDataWatcher watcher = zC.watchData(jobStatusPath, listener, true);
		// The name is made from the manager ID followed directly by the job ID.
		watcher.setName("statusMod " + this.managerId + jobId);

		jobStatusWatchers.put(jobId, watcher);

	}

	/**
	 * Sets the job status to rejected with the specified reason. A rejected job is not cached, so
	 * its status watcher, if any, is stopped.
	 */
	protected void reject(String jobId, String reason) {
		log.error("Rejecting Job. Reason: {}", reason);

		ZkJob.createOrUpdateStatus(zC, root, jobId, Job.JobStatus.REJECTED, reason);
		if (jobStatusWatchers.containsKey(jobId)) {
			stopWatchers(jobId);
		}
	}

	/**
	 * Finds a target worker for the specified job.
	 */
	protected String findNodeForJob(String jobId) {
		// The job ID is not used here. Subclasses can override this to place jobs by job.
		return getLeastLoadedNode();
	}

	/**
	 * Determines which node is currently the least loaded.
	 *
	 * @return The worker ID with the least number of jobs running.
	 */
	protected String getLeastLoadedNode() {
		// null tells callers that the job must be rejected.
		if (workers.isEmpty()) {
			return null;
		}

		// A fresh sorted snapshot is built on every call, ordered by the live load in each
		// NodeInfo. For example, with a at load 2, b at 0 and c at 0, the order is b, c, a, so b
		// is chosen.
		Set<String> sortedWorkers = new ConcurrentSkipListSet<>(new NodeComparator());

		sortedWorkers.addAll(workers.keySet());

		return sortedWorkers.iterator().next();
	}

	protected void addJob(String workerId, String jobId) {
		// Load is counted once per job ID. A repeat call only corrects the worker ID and never
		// changes load.
		if (!jobs.containsKey(jobId)) {
			log.info("Adding job. JobID: {}, WorkerID: {}", jobId, workerId);
			jobs.put(jobId, group.getJob(jobId, workerId, null));
			changeLoad(workerId, 1);
		} else {
			log.info("Job already in list: JobID: {}", jobId);
			Job job = jobs.get(jobId);
			if (!isSame(workerId, job.getWorkerId())) {
				// Job assignment doesn't match the worker ID for this job. Update the assignment
				fixAssignment(workerId, jobId, job);
			}
		}
	}

	private boolean isSame(String workerId1, String workerId2) {

		if (workerId1 == null) {
			if (workerId2 == null) {
				return true;
			} else {
				return false;
			}
		}
		// Worker IDs match case-insensitively. null matches only null, and equalsIgnoreCase
		// returns false for a null argument.
		return workerId1.equalsIgnoreCase(workerId2);
	}

	private void stopWatchers(String jobId) {
		ZkDataWatcher jobStatusWatcher = jobStatusWatchers.get(jobId);

		if (jobStatusWatcher == null) {
			log.error("Job Status watcher not found. JobID: {}", jobId);
		} else {
			zC.stopWatcher(jobStatusWatcher);
			jobStatusWatchers.remove(jobId);
		}
	}

	/**
	 * Called when a change to the job status is detected.
	 *
	 * @param jobId     ID of the job whose status changed.
	 * @param newStatus New status data.
	 */
	protected void onJobStatusChange(String jobId, String newStatus) {
		log.info("Job status change detected. JobID: {}", jobId);

		Job job = jobs.get(jobId);
		if (job == null) {
			log.error("Job not found. JobID: {}", jobId);
			return;
		}

		job.updateStatus(newStatus);
		onJobStatusChange(job);

		log.info("Status changed. Job: {} ", job);

		// Once a job stops running, its watcher and cache entry are dropped, so later status
		// changes for it are logged as not found.
		if (!job.isRunning()) {
			stopWatchers(jobId);
			jobs.remove(jobId);
		}
	}

	/**
	 * Callback that is invoked when a ZooKeeper error occurs.
	 *
	 * @param e The error.
	 */
	protected void onZkWatchError(Exception e) {
		log.warn("ZK Watch error: {}", e.getMessage());
	}


	/**
	 * Override to perform some task when job status change is detected.
	 *
	 * @param job Job object.
	 */
	protected void onJobStatusChange(Job job) {
	}

	/**
	 * Returns a cached Job object.
	 *
	 * @param jobId Job ID to locate.
	 * @return Job object.
	 */
	protected Job getJob(String jobId) {
		return jobs.get(jobId);
	}

	protected void archiveJob(Job job) {
		try {
			// Archiving a job means cancelling it.
			job.cancel();

		} catch (Exception e) {
			log.error("Error deleting job. JobID: {}", job.getId(), e);
		}
	}

	private void fixAssignment(String workerId, String jobId, Job job) {

		String message = String.format("Fixing job assignment inconsistency. Group: %s, JobId: %s. PreviousWorker: %s, NewWorker: %s",
				groupName, jobId, job.getWorkerId(), workerId);
		log.warn(message);

		job.setWorkerId(workerId);
	}

	private void changeLoad(String workerId, int deltaLoad) {
		// A null or unknown worker ID changes nothing.
		if (workerId == null) {
			return;
		}

		if (workers.containsKey(workerId)) {
			NodeInfo info = workers.get(workerId);
			info.load += deltaLoad;
		}
	}


	/**
	 * Cached state for one worker: its properties, read when it was added, and the number of jobs
	 * this leader has counted on it.
	 */
	public static class NodeInfo {
		private final String id;
		private int load;
		private Properties props;

		public NodeInfo(String id, Properties props) {
			this.id = id;
			this.props = props;
			load = 0;
		}

		public String getId() {
			return id;
		}

		@Override
		public String toString() {
			return id;
		}

		public int getLoad() {
			return load;
		}

		public Properties getProperties() {
			return props;
		}
	}


	/**
	 * Compares the load of each worker. The worker with the lowest load is considered to be first.
	 */
	private class NodeComparator implements Comparator<String> {

		@Override
		public int compare(String w1, String w2) {
			NodeInfo worker1Info = workers.get(w1);

			if (worker1Info == null) {
				// Worker 1 is not in the list. Order w1 first
				log.error("Missing worker. WorkerID: {}", w1);
				return -1;
			}

			NodeInfo worker2Info = workers.get(w2);

			if (worker2Info == null) {
				// Worker 2 is not in the list. Move w1 back
				log.error("Missing worker. WorkerID: {}", w2);
				return 1;
			}

			// Negative when w1 carries fewer jobs, so the lighter worker sorts first. For example,
			// loads 2 and 5 give -3. Equal loads fall through to the ID comparison, because the
			// skip-list set treats a zero result as a duplicate and would drop one of the two
			// workers.
			int diff = worker1Info.getLoad() - worker2Info.getLoad();
			if (diff != 0) {
				return diff;
			} else {
				return w1.compareTo(w2);
			}
		}
	}

}
