package com.cysavel.river.cluster.v1.impl;

import com.cysavel.river.cluster.v1.api.QueueListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.common.PathUtils;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper client wrapper that runs watchers on worker threads and recovers lost sessions.
 */
public class ZkClient implements Watcher {
    private static Logger log = LoggerFactory.getLogger(ZkClient.class);
    /**
     * Delays are in milliseconds: 120000 ms is two minutes of tolerated disconnection before
     * recovery is forced.
     */
    private static final int DEFAULT_DISCONNECT_TIME = 120000;
    /**
     * Integer.MAX_VALUE makes session recovery retry effectively without limit.
     */
    private static final int DEFAULT_RECOVERY_ATTEMPTS = Integer.MAX_VALUE;
    private static final int DEFAULT_RECONNECT_DELAY = 1000;
    /**
     * One cached pool serves every ZkClient in the JVM. Worker threads are created on demand, so
     * each running watcher holds its own thread.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool(new WatcherThreadFactory());

    private ZooKeeper zk;

    private AtomicBoolean isConnected = new AtomicBoolean(false);

    /**
     * This client's running watchers; a session loss cancels them, and no other client's.
     */
    private final Map<Runnable, Future<?>> watcherMap = new ConcurrentHashMap<>();
    private String connectString;
    private int sessionTimeout;

    private Map<String, ZkSessionWatcher> sessionWatchers = new ConcurrentHashMap<>();

    /**
     * Waiters in recoverWatch park here until the next session-state event. A latch that has
     * already been signalled is swapped for a new one by getRecoveryLatch.
     */
    private BooleanLatch recoveryLatch = new BooleanLatch();
    private Timer disconnectTimer;
    private int disconnectTime = DEFAULT_DISCONNECT_TIME;
    private int recoveryAttempts = DEFAULT_RECOVERY_ATTEMPTS;
    private int reconnectDelay = DEFAULT_RECONNECT_DELAY;

    private ZkClient() {}

    /**
     * The ZooKeeper constructor returns before the session is connected; the connection is
     * reported later through process(). The connect string and timeout are kept so
     * createNewSession can open a replacement handle.
     */
    public static ZkClient create(String connectString, int sessionTimeout) throws IOException {
        ZkClient zC = new ZkClient();
        zC.zk = new ZooKeeper(connectString, sessionTimeout, zC);
        zC.connectString = connectString;
        zC.sessionTimeout = sessionTimeout;
        return zC;
    }

    public void addSessionWatcher(String name, ZkSessionWatcher w) {
        sessionWatchers.put(name, w);
    }

    public void removeSessionWatcher(String name) {
        sessionWatchers.remove(name);
    }

    public void setDisconnectTime(int disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    public void setRecoveryAttempts(int recoveryAttempts) {
        this.recoveryAttempts = recoveryAttempts;
    }

    public void setReconnectDelay(int reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }

    @Override
    public void process(WatchedEvent event) {
        // Only session-state events carry type None. Node events go to the watchers passed to the
        // individual getData and getChildren calls.
        if (event.getType() == Event.EventType.None) {
            switch(event.getState()) {
                case Disconnected:
                    log.info("Disconnected. Retrying");
                    // The client library reconnects by itself within a live session, so recovery
                    // is not started here. It is forced only if the timer finds the client still
                    // disconnected after disconnectTime.
                    isConnected.set(false);
                    startDisconnectTimer();
                    break;
                case SyncConnected:
                    log.info("(Re)Connected");
                    // Cancel the timer first, so a pending timer cannot start recovery on a
                    // session that is live again. Set the flag before signalling, so released
                    // recoverWatch callers read true.
                    stopDisconnectTimer();
                    isConnected.set(true);
                    // Blocks the ZooKeeper event thread for up to reconnectDelay ms while polling
                    // the handle state.
                    ensureConnected(reconnectDelay); //TODO: isConnected is not the same as zk.getState() == CONNECTED
                    getRecoveryLatch().signal();
                    notifySessionUp();
                    break;
                case AuthFailed:
                    log.error("ZK Auth failed");
                    isConnected.set(false);
                    // Waiters are released with the flag false, so recoverWatch returns false to
                    // them.
                    getRecoveryLatch().signal();
                    reportFailure();
                    break;
                case Expired:
                    log.error("ZK Session Expired. Recovering");
                    isConnected.set(false);
                    getRecoveryLatch().signal();
                    startRecovery();
                    break;
                // A read-only connection is handled like a lost session: the flag is cleared and a
                // full recovery runs.
                case ConnectedReadOnly:
                    log.info("ZK connected as readonly");
                    isConnected.set(false);
                    getRecoveryLatch().signal();
                    startRecovery();
                    break;
            }
        }
    }

    public ZkAppGroup getGroup(String groupName)
    {
        return new ZkAppGroup(this, groupName);
    }

    public boolean isConnected() {
        return isConnected.get();
    }

    public ZkChildrenWatcher watchChildren(String path, ChangeListener listener) {
        // Watch the node and register the callback with the given ChangeListener
        ZkChildrenWatcher watcher = new ZkChildrenWatcher(this, path, listener);
        // The future is keyed by the watcher object, so stopWatcher can look it up and interrupt
        // its thread.
        runWatcher(watcher);
        log.info("Started children watcher on path: " + path);
        return watcher;
    }

    public ZkDataWatcher watchData(String path, ChangeListener listener) {
        return watchData(path, listener, false, false);
    }

    public ZkDataWatcher watchData(String path, ChangeListener listener, boolean waitForCreate) {
        // Watch the node and register the callback with the given ChangeListener
        return watchData(path, listener, waitForCreate, false);
    }

    /**
     * waitForCreate implies ignoreExisting, because waitForCreation sets both. With ignoreExisting
     * the current data becomes the baseline and is not reported to the listener.
     */
    public ZkDataWatcher watchData(String path, ChangeListener listener, boolean waitForCreate, boolean ignoreExisting) {
        ZkDataWatcher watcher = new ZkDataWatcher(this, path, listener);
        if (waitForCreate) {
            watcher.waitForCreation();
        }
        if (ignoreExisting) {
            watcher.ignoreExisting();
        }
        runWatcher(watcher);
        log.info("Started data watcher on path: {}, name: {}", path, watcher.name != null ? watcher.name : "");
        return watcher;
    }

    /**
     * Interrupts the watcher thread. A watcher that is no longer registered, because it was
     * stopped or cancelled on session loss, is left as is.
     */
    public void stopWatcher(ZkDataWatcher watcher) {
        cancelWatcher(watcher);
        log.debug("Stopped data watcher on path: {}", watcher.getPath());
    }

    public void stopWatcher(ZkChildrenWatcher watcher) {
        log.debug("Stopped children watcher on path: {}", watcher.getPath());
        cancelWatcher(watcher);
    }

    public String createPermanent(String path, byte[] data) throws KeeperException, InterruptedException {
        return zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /**
     * The node lives only as long as the current session. A session opened by createNewSession
     * does not own it.
     */
    public String createEmphemeral(String path, byte[] data) throws KeeperException, InterruptedException {
        return zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    public String createNode(String path, byte[] data, List<ACL> acl, CreateMode mode) throws KeeperException, InterruptedException {
        return zk.create(path, data, acl, mode);
    }

    public void delete(String path, int version) throws InterruptedException, KeeperException {
        zk.delete(path, version);
    }

    public void delete(String path) throws InterruptedException, KeeperException {
        // Version -1 matches any version, so this delete is unconditional. The same holds for
        // setData without a version.
        zk.delete(path, -1);
    }

    /**
     * Returns null when the node is absent; no watch is left behind.
     */
    public Stat exists(String path) throws KeeperException, InterruptedException {
        return zk.exists(path, false);
    }

    public byte[] getData(String path) throws KeeperException, InterruptedException {
        return zk.getData(path, false, null);
    }

    public byte[] getData(String path, Stat stat) throws KeeperException, InterruptedException {
        return zk.getData(path, false, stat);
    }

    public byte[] getData(String path, Watcher watcher, Stat stat) throws KeeperException, InterruptedException {
        return zk.getData(path, watcher, stat);
    }

    public Stat setData(String path, byte[] bytes, int version) throws KeeperException, InterruptedException {
        return zk.setData(path, bytes, version);
    }

    public Stat setData(String path, byte[] bytes) throws KeeperException, InterruptedException {
        return zk.setData(path, bytes, -1);
    }

    public List<String> getChildren(String path) throws KeeperException, InterruptedException {
        return zk.getChildren(path, false);
    }

    public List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
        return zk.getChildren(path, watcher);
    }

    public ZkDistributedQueue createQueue(String queueDir) {
        return new ZkDistributedQueue(this, queueDir, ZooDefs.Ids.OPEN_ACL_UNSAFE);
    }

    public ZkQueueMonitor monitorQueue(String queueDir, String name, QueueListener listener) {
        ZkQueueMonitor zkQ = new ZkQueueMonitor(this, queueDir);
        zkQ.subscribe(name, listener);
        return zkQ;

    }

    /**
     * Example: /a has child b, and b has child c. The BFS list is [/a, /a/b, /a/b/c], and deletion
     * runs c, b, a. Children always come before their parent, which ZooKeeper requires. The
     * operation is not atomic, so nodes deleted before a failure stay deleted. An invalid path
     * throws before anything is removed.
     */
    public void deleteRecursive(String pathRoot)
            throws KeeperException, InterruptedException
    {
        PathUtils.validatePath(pathRoot);
        List<String> tree = listSubTreeBFS(zk, pathRoot);
        for (int i = tree.size() - 1; i >= 0; --i) {
            //Delete the leaves first and eventually get rid of the root
            zk.delete(tree.get(i), -1); // Delete all versions of the node with -1.
        }
    }

    /**
     * Stops this client's watchers and its disconnect timer, then closes the session.
     */
    public void close() {
        stopDisconnectTimer();
        cancelWatchers();
        try {
            zk.close();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Use this whenever a KeeperException is thrown for any watcher operation.
     * More than likely something has gone wrong with the client connection and
     * we should wait for it to reestablish. You can use the return value to
     * differentiate between an error on your part and a connection issue.
     * <p>
     * In general, ConnectionLoss is recoverable and SessionExpired is not. Other
     * exceptions should be treated an internal application error.
     * </p>
     * @param e the exception thrown by the watcher operation
     * @return true if the error is recoverable and the client is connected again
     */
    public boolean recoverWatch(KeeperException e) {
        // Only CONNECTION errors wait for the next session-state event; OPERATION, SESSION and
        // FATAL errors return false at once. An interrupt ends the wait and is kept for the
        // caller, and the current flag is returned.
        if (isWatchRecoverable(e)) {
            try {
                getRecoveryLatch().await();
            } catch(InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
            return isConnected();
        }
        else {
            return false;
        }
    }

    private List<String> listSubTreeBFS(ZooKeeper zk, final String pathRoot)
            throws KeeperException, InterruptedException
    {
        if (zk == null) return null;
        Deque<String> queue = new LinkedList<String>();
        List<String> tree = new ArrayList<String>();
        queue.add(pathRoot);
        tree.add(pathRoot);
        while (true) {
            String node = queue.pollFirst();
            if (node == null) {
                break;
            }
            List<String> children = zk.getChildren(node, false);
            for (final String child : children) {
                final String childPath = node + "/" + child;
                queue.add(childPath);
                tree.add(childPath);
            }
        }
        return tree;
    }


    private void runWatcher(Runnable task) {
        watcherMap.put(task, executorService.submit(task));
    }

    private void cancelWatcher(Runnable task) {
        Future<?> future = watcherMap.remove(task);
        if (future != null) {
            future.cancel(true);
        }
    }

    private void cancelWatchers() {
        // cancelWatcher removes entries during this iteration. ConcurrentHashMap iterators
        // tolerate concurrent removal.
        for(Runnable watcher : watcherMap.keySet()) {
            cancelWatcher(watcher);
        }
        watcherMap.clear();
    }

    private void notifySessionUp()
    {
        // Callbacks run on a separate timer thread 100 ms later, so session watchers do not run on
        // the ZooKeeper event thread. The timer ends after this one task.
        Timer timer = new Timer("zsup");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                for (ZkSessionWatcher w : sessionWatchers.values()) {
                    w.onSessionUp();
                }
                timer.cancel();
            }
        };
        timer.schedule(task, 100);
    }


    private void startDisconnectTimer() {
        // A timer left from an earlier disconnect is cancelled, so at most one runs.
        stopDisconnectTimer();
        disconnectTimer = new Timer("reco");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Rechecking the flag stops a reconnect that raced the timer from triggering
                // recovery.
                if (! isConnected()) {
                    log.error("Disconnect timer fired. Session is assumed to be dead. Starting recovery");
                    startRecovery();
                }
                else {
                    log.info("Disconnect timer fired but state is Connected. No recovery attempted");
                }
            }
        };
        disconnectTimer.schedule(task, disconnectTime);
    }

    private void stopDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }
    }

    private void startRecovery() {
        // Watchers of the old session are cancelled and listeners told first, because watches and
        // ephemeral nodes do not carry over to a new session.
        notifySessionDown();
        createNewSession();
    }

    private void notifySessionDown() {
        cancelWatchers();
        for (ZkSessionWatcher w : sessionWatchers.values()) {
            w.onSessionDown();
        }
    }

    private void createNewSession() {
        if (isConnected()) return;
        boolean success = false;

        try {
            int attempt = 0;
            // Each attempt closes the previous handle, opens a new one, sleeps reconnectDelay ms,
            // then checks the state once. With the defaults that means up to Integer.MAX_VALUE
            // tries about 1 s apart. Each new handle reports to this object, so its SyncConnected
            // also goes through process().
            while (attempt++ < recoveryAttempts) {
                if (zk != null) {
                    zk.close();
                }
                log.info("Attempting ZK session recovery #" + attempt);
                zk = new ZooKeeper(connectString, sessionTimeout, this);
                Thread.sleep(reconnectDelay);
                success = zk.getState() == ZooKeeper.States.CONNECTED;
                if (success) {
                    break;
                }
            }
            if (!success) {
                zk.close();
            }
        } catch(IOException | InterruptedException e) {
            reportFailure();
            success = false;
        }
        if (success) {
            log.info("Created new ZK session");
        }
        else {
            log.error("Failed to crete new ZK session");
        }
    }

    /**
     * Polls once per second. Example: with maxWait 1000 and no connection, it sleeps once, reaches
     * the deadline and returns whatever state the handle is in.
     */
    private void ensureConnected(long maxWait) {
        log.info("ensureConnected started");
        long endTime = System.currentTimeMillis() + maxWait;
        while (zk.getState() != ZooKeeper.States.CONNECTED) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (System.currentTimeMillis() >= endTime)
                break;
        }
        log.info("ensureConnected finished: {}", zk.getState());
    }

    private static class WatcherThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        WatcherThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
        }

        /**
         * Threads are named w001, w002 and so on; past 999 the name simply grows, as in w1000.
         * They are forced non-daemon at normal priority, so a running watcher keeps the JVM alive.
         * A stack size of 0 means the platform default.
         */
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    String.format("w%03d", threadNumber.getAndIncrement()),
                    0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }



    private enum ExceptionType { OPERATION, CONNECTION, SESSION, FATAL };

    private static ExceptionType getType(KeeperException e) {
        switch(e.code()) {
            //OPERATION
            case OK: //Everything is OK
            case MARSHALLINGERROR: //Error while marshalling or unmarshalling data
            case BADARGUMENTS: //Illegal argument in application
            case APIERROR: //Generic API error
            case NONODE: //Node does not exist for this operation
            case NOCHILDRENFOREPHEMERALS: //Attempt to create a child node on an ephemeral node
            case NODEEXISTS: //Attempt to create existing node
            case NOTEMPTY: //Attempt to delete a node which has children
                return ExceptionType.OPERATION;


            //CONNECTION
            case CONNECTIONLOSS: //Temporary connectivity issue. Will recover automatically
            case OPERATIONTIMEOUT: //Temporary timeout. Will recover automatically
                return ExceptionType.CONNECTION;


            //SESSION
            case SESSIONEXPIRED: //Application should discard object and create a new session
            case SESSIONMOVED: //A server problem has caused the session to be moved to another node.
            case NOTREADONLY: //Operation not permitted on a read-only node
                return ExceptionType.SESSION;

            //FATAL
            case NOAUTH: //Authentication anomalies
            case SYSTEMERROR: //A system error has occurred, something very bad happened
            case RUNTIMEINCONSISTENCY: //A Runtime inconsistency was found
            case DATAINCONSISTENCY: //A data inconsistency was found
            case UNIMPLEMENTED: //Operation not implemented
            case BADVERSION: // Version conflict
            case AUTHFAILED: // Authentication error
            case INVALIDCALLBACK: // Invalid callback specified
            case INVALIDACL: /* No such ACL */
                return ExceptionType.FATAL;
            // Any code not listed counts as FATAL, so isWatchRecoverable returns false for it.
            default:
                return ExceptionType.FATAL;

        }
    }

    private static boolean isWatchRecoverable(KeeperException e) {
        return getType(e) == ExceptionType.CONNECTION;
    }

    /**
     * Synchronized so concurrent callers share one fresh latch. A signalled latch is replaced, so
     * later waiters block until the next event instead of returning at once.
     */
    synchronized private BooleanLatch getRecoveryLatch() {
        if (recoveryLatch == null || recoveryLatch.isSignalled()) {
            recoveryLatch = new BooleanLatch();
        }
        return recoveryLatch;
    }

    private void reportFailure() {
        for (ZkSessionWatcher w : sessionWatchers.values()) {
            w.onZkFailure();
        }
    }
}
