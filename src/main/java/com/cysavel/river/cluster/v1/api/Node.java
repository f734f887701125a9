/*
 * Anything in the cluster that is identified by a string id.
 */
package com.cysavel.river.cluster.v1.api;

public interface Node {

    String getId();
}
