package com.cysavel.river.cluster.v1.impl;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple ZNode watcher thread that listens for data changes on a single node
 * on _ONE_ specific path. This path must already exist or you must call
 * waitForCreation() first.
 * <p>
 * This is designed to be run on a ThreadPoolExecutor but can also be executed
 * directly on a new Thread.
 * </p>
 * <p>
 * The ChangeListener passed in is called every time the ZNode changes. You can
 * view the ZNode Stat at any time by calling getStat().
 * </p>
 * <p>
 * You cannot use this to watch children nodes.
 * </p>
 */
class ZkDataWatcher implements Runnable
{
    private final static Logger log = LoggerFactory.getLogger(ZkDataWatcher.class);

    private final ZkClient zC;

    private final String path;
    private ChangeListener dataChangeListener = null;
    private boolean waitForCreation = false;
    private boolean ignoreExisting = false;
    String name;

    private Stat stat;

    public ZkDataWatcher(ZkClient zC, String path, ChangeListener listener)
    {
        this.zC = zC;
        this.path = path;
        dataChangeListener = listener;
    }

    public Stat getStat()
    {
        return stat;
    }

    public void waitForCreation()
    {
        // Data found when the node appears becomes the baseline rather than being reported as a
        // change.
        waitForCreation = true;
        ignoreExisting = true;
    }

    public void ignoreExisting()
    {
        ignoreExisting = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() { return path; }

    @Override
    public void run()
    {
        try {

            if (waitForCreation) {
                try {
                    waitForNode();
                } catch (InterruptedException e) {
                    log.error("Interrruped while waiting for node. Stopping watchinging for path: {}", path);
                    return;
                }
            }

            stat = new Stat();

            byte[] prevData = null;
            // Without ignoreExisting, prevData stays null. The first non-null read is then
            // reported as a change, and an absent node ends the loop through onDeleted.
            if (ignoreExisting) {
                /* Get the initial state of the node */
                try {
                    prevData = zC.getData(path, stat);
                } catch (KeeperException.NoNodeException e) {
                    log.info(String.format("Falied to find node: %s. Watcher not started.", path));
                    return;
                } catch (KeeperException | InterruptedException e) {
                    log.error("Error getting exisitng data for path: {}. Error: {}", path, e.getMessage());
                    return;
                }
            }

            runLoop(prevData);
        }
        catch (Throwable t) {
            log.error(String.format("Unknown error. Stopped watching %s", path), t);
        }
    }

    private void runLoop(byte[] prevData) {
        stat = new Stat();
        LatchedWatcher watcher;
        byte[] newData = null;

        while (true) {
            // ZooKeeper watches fire once, so a new watch is armed on every read. Reading and
            // arming in one getData call means no change can slip between them, though several
            // quick writes may surface as one read.
            watcher = new LatchedWatcher();
            try {
                newData = zC.getData(path, watcher, stat);
                // Compares bytes, not versions: rewriting identical data does not notify.
                if (hasChanged(prevData, newData)) {
                    notify(newData, stat);
                }
                prevData = newData;
                watcher.await();
            } catch (InterruptedException e) {
                watcher.cancel();
                break;
            } catch(KeeperException.NoNodeException e) {
                log.debug(String.format("Node deleted. Stopped watching path: %s. %s", path, e.getMessage()));
                if (dataChangeListener != null)
                    dataChangeListener.onDeleted();
                break;
            } catch(KeeperException e) {
                // On a recoverable error the loop retries with a fresh watch; otherwise the
                // listener gets onError and watching stops.
                if (! zC.recoverWatch(e)) {
                    notifyError(e);
                    return;
                }
            }
        }
        log.info("Finished watching {}", path);
    }

    private boolean hasChanged(byte[] prev, byte[] cur) {
        /*
         * We don't want to deal with version changes. Let's keep it simple and just check if the data
         * actually changed!
         */
        if (prev == null) {
            if (cur == null) return false;
            else return true;
        }
        return !Arrays.equals(prev, cur);
    }


    private void waitForNode() throws InterruptedException
    {
        // Example: /a/b gives parent /a and child b, and /b gives parent / and child b.
        // Backslashes are replaced in case Paths uses the Windows separator.
        String parentPath = Paths.get(path).getParent().toString().replace('\\', '/');
        // the root parent "/" already ends with the separator
        String childNode = path.substring(parentPath.endsWith("/") ? parentPath.length() : parentPath.length()+1);

        final CountDownLatch latch = new CountDownLatch(1);

        ChangeListener listener = new ChangeListener()
        {
            @Override
            public void onNewChild(String node)
            {
                if (node.equals(childNode))
                {
                    latch.countDown();
                }
            }
        };

        zC.watchChildren(parentPath, listener);
        // Blocks this worker thread until the child appears. An interrupt from stopWatcher ends
        // the wait.
        latch.await();  //wait until the node shows up. onNewChild() will cut the latch when it does
    }





    private void notify(byte[] data, Stat stat) {
        // Listener exceptions are logged so that one failing callback does not stop the watch
        // loop.
        try {
            if (dataChangeListener != null)
                dataChangeListener.onDataChange(path, data);
        }
        catch(Throwable t) {
            log.error(t.getMessage(), t);
        }
    }

    private void notifyError(KeeperException e)
    {
        log.error("Non-recoverable exception. Path: " + path, e);
        if (dataChangeListener != null) {
            try {
                dataChangeListener.onError(e);
            }
            catch(Throwable t) {
                log.error("Exception in onError", t);
            }
        }
    }
}
