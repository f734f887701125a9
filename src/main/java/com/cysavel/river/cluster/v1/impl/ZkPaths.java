/*
 * Builds the ZooKeeper paths of a group and creates its directory nodes. Each group lives under
 * /groups/<name> with the children workers, assignments, managers, leader and jobs. A job's status
 * is at jobs/<id>/status, and an assignment is at assignments/<worker>/<job>.
 */
package com.cysavel.river.cluster.v1.impl;

public class ZkPaths {

    private static final String GROUPS = "/groups";
    private static final String WORKERS = "/workers";
    private static final String ASSIGNMENTS = "/assignments";
    private static final String MANAGERS = "/managers";
    private static final String LEADER = "/leader";
    private static final String JOBS = "/jobs";

    public static String getGroupsPath() {
        return GROUPS;
    }

    public static String getRoot(String groupName) {
        return String.format("%s/%s", GROUPS, groupName);
    }

    public static String getWorkerPath(String root) {
        return String.format("%s%s", root, WORKERS);
    }

    public static String getWorkerPath(String root, String nodeId) {
        return String.format("%s%s/%s", root, WORKERS, nodeId);
    }

    public static String getAssignmentPath(String root) {
        return String.format("%s%s", root, ASSIGNMENTS);
    }

    public static String getAssignmentPath(String root, String workerId) {
        return String.format("%s%s/%s", root, ASSIGNMENTS, workerId);
    }

    public static String getWorkerAssignmentPath(String root, String workerId, String jobId) {
        // Example: root "/groups/g", worker "w1" and job "j7" give "/groups/g/assignments/w1/j7".
        return String.format("%s%s/%s/%s", root, ASSIGNMENTS, workerId, jobId);
    }

    public static String getManagersPath(String root) {
        return String.format("%s%s", root, MANAGERS);
    }

    public static String getManagerPath(String root, String nodeId) {
        return String.format("%s%s/%s", root, MANAGERS, nodeId);
    }

    public static String getLeaderPath(String root) {
        return String.format("%s%s", root, LEADER);
    }

    public static String getJobsPath(String root) {
        return String.format("%s%s", root, JOBS);
    }

    public static String getJobsPath(String root, String jobId) {
        return String.format("%s%s/%s", root, JOBS, jobId);
    }

    public static String getJobStatusPath(String root, String jobId) {
        return String.format("%s%s/%s/status", root, JOBS, jobId);
    }

    /**
     * Can run more than once: existing nodes are kept, and only the root's data, a
     * cloud.protocol.version line, is rewritten each time. Each parent is created before its
     * children.
     */
    public static void init(ZkClient zC, String groupName, String versionString) throws Exception {
        createDir(zC, GROUPS);
        String root = getRoot(groupName);
        createDir(zC, root);
        // Version -1 overwrites whatever version the root node has.
        zC.setData(root, getCloudProperty(versionString), -1);
        createDir(zC, ZkPaths.getAssignmentPath(root));
        createDir(zC, ZkPaths.getWorkerPath(root));
        createDir(zC, ZkPaths.getLeaderPath(root));
        createDir(zC, ZkPaths.getManagersPath(root));
        createDir(zC, ZkPaths.getJobsPath(root));
    }

    private static byte[] getCloudProperty(String versionString) {
        return String.format("cloud.protocol.version=%s", versionString).getBytes();
    }

    private static void createDir(ZkClient zC, String node) throws Exception {
        // Creates the node with no data, and only when it is absent.
        if (zC.exists(node) == null) {
            zC.createPermanent(node, null);
        }
    }
}
