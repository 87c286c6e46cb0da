/*
 * Enumerates three push replication strategies: full, event-based and incremental.
 */
package org.talleto.addon.replication.core.push.strategy;

public enum PushReplicationStrategy {

    FULL,
    EVENT_BASED,
    INCREMENTAL

}
