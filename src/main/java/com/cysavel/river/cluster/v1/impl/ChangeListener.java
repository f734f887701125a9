/*
 * Base class for ZooKeeper change callbacks whose methods all do nothing by default, so subclasses
 * override only the events they need. ZkChildrenWatcher calls the child-change, deletion and error
 * hooks.
 */
package com.cysavel.river.cluster.v1.impl;

import java.util.List;

public abstract class ChangeListener {

    public void onNewChild(String child) {
    }

    public void onChildDelete(String child) {
    }

    public void onChildrenChange(List<String> children) {
    }

    public void onDataChange(String path, byte[] newData) {
    }

    public void onError(Exception e) {
    }

    public void onDeleted() {
    }
}
