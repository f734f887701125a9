/*
 * Callbacks that bracket a period of leadership and each cluster operation; the after-hook gets an
 * optional error message.
 */
package com.cysavel.river.cluster.v2.api;

import com.google.common.base.Optional;

public interface ManagerObserver
{
    void onLeadershipStart();

    void onLeadershipEnd();

    void beforeClusterOperation(ClusterOperation operation);

    void afterClusterOperation(ClusterOperation operation, Optional<String> error);
}
