package com.cysavel.river.cluster.v1.impl;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

/**
 * First-in, first-out queue kept as sequential child nodes of one directory node, which is
 * created when first needed. An item belongs to whoever deletes its node first.
 */
public class ZkDistributedQueue implements JobQueue {

    private static final String PREFIX = "qn-";

    private final ZkClient zC;
    private final String dir;
    private final List<ACL> acl;

    /**
     * A null acl means open access.
     */
    public ZkDistributedQueue(ZkClient zC, String dir, List<ACL> acl) {
        this.zC = zC;
        this.dir = dir;
        this.acl = acl != null ? acl : ZooDefs.Ids.OPEN_ACL_UNSAFE;
    }

    @Override
    public boolean offer(byte[] data) throws KeeperException, InterruptedException {
        ensureDir();
        zC.createNode(dir + "/" + PREFIX, data, acl, CreateMode.PERSISTENT_SEQUENTIAL);
        return true;
    }

    @Override
    public byte[] peek() throws KeeperException, InterruptedException {
        for (String item : items(null)) {
            try {
                return zC.getData(dir + "/" + item);
            } catch (KeeperException.NoNodeException e) {
                // Taken by another consumer; try the next one.
            }
        }
        return null;
    }

    @Override
    public byte[] poll() throws KeeperException, InterruptedException {
        for (String item : items(null)) {
            byte[] data = claim(item);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    @Override
    public byte[] remove() throws KeeperException, InterruptedException {
        byte[] data = poll();
        if (data == null) {
            throw new NoSuchElementException("Queue is empty: " + dir);
        }
        return data;
    }

    /**
     * Blocks until an item is there and returns it.
     */
    @Override
    public byte[] take() throws KeeperException, InterruptedException {
        ensureDir();
        while (true) {
            LatchedWatcher watcher = new LatchedWatcher();
            for (String item : items(watcher)) {
                byte[] data = claim(item);
                if (data != null) {
                    return data;
                }
            }
            watcher.await();
        }
    }

    /**
     * The items in order, oldest first; none when the directory is missing.
     */
    private List<String> items(LatchedWatcher watcher) throws KeeperException, InterruptedException {
        List<String> children;
        try {
            children = watcher == null ? zC.getChildren(dir) : zC.getChildren(dir, watcher);
        } catch (KeeperException.NoNodeException e) {
            return List.of();
        }
        // Sequence numbers are zero-padded, so name order is arrival order.
        return children.stream().filter(c -> c.startsWith(PREFIX)).sorted().collect(Collectors.toList());
    }

    /**
     * The item's data, or null when another consumer took it first.
     */
    private byte[] claim(String item) throws KeeperException, InterruptedException {
        String path = dir + "/" + item;
        try {
            byte[] data = zC.getData(path);
            zC.delete(path);
            return data;
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    private void ensureDir() throws KeeperException, InterruptedException {
        if (zC.exists(dir) == null) {
            try {
                zC.createNode(dir, new byte[0], acl, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // Created meanwhile by another client.
            }
        }
    }
}
