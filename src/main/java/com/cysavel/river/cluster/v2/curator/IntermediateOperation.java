/*
 * Marker subtype of ClusterOperation that adds no methods.
 */
package com.cysavel.river.cluster.v2.curator;

import com.cysavel.river.cluster.v2.api.ClusterOperation;

public interface IntermediateOperation extends ClusterOperation {

}
