/*
 * Contract for one push replication run: execute performs it, and the getters identify its
 * strategy.
 */
package org.talleto.addon.replication.core.push.strategy;

import org.talleto.addon.replication.ReplicationStrategy;

public interface PushReplicationStrategyExecutor {
    void execute();
    String getStrategyName();
    ReplicationStrategy getStrategy();
}
