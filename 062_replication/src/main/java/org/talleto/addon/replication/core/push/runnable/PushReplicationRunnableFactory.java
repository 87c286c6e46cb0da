/*
 * Maps a replication event type to its push runnable. When the context carries a skip rule that
 * returns a reason for the item's path, that runnable is wrapped in an EmptyReplicationRunnable
 * together with the reason. The concrete runnable is always built first, so its constructor checks
 * and bean lookups run even for events that end up skipped.
 */
package org.talleto.addon.replication.core.push.runnable;

import javax.annotation.Nonnull;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventType;

/**
 * This factory should be the only class that instantiates concrete runnable for push replication.
 */
public abstract class PushReplicationRunnableFactory {

    /**
     * Creates the needed runnable.
     */
    @Nonnull
    public static ReplicationRunnable newRunnable(ReplicationEventType type,
            ReplicationContext<PushReplicationSettings> context,
            PushOperationContext operationContext) {
        // An unhandled type throws IllegalArgumentException here, before any skip rule is
        // consulted.
        PushReplicationRunnableBase replicationRunnable = newRunnableOperation(type, context, operationContext);
        return useEmptyOperationIfSkipCriteria(context, type, replicationRunnable);
    }

    private static ReplicationRunnable useEmptyOperationIfSkipCriteria(ReplicationContext<PushReplicationSettings> replicationContext,
            ReplicationEventType type, PushReplicationRunnableBase replicationRunnable) {
        // The skip rule is a function from the item's repository path to a reason string, or null
        // when the item should not be skipped.
        if (replicationContext.skipReplicateReason == null) {
            // no criteria - no skipping
            return replicationRunnable;
        }
        String reason = replicationContext.skipReplicateReason.apply(replicationRunnable.repoPath());
        if (reason == null) {
            // not null reason means skipping
            return replicationRunnable;
        }
        // For example, if the rule returns the string "excluded" for this path, the wrapper
        // carries that string and the original runnable. If it returns null, the original runnable
        // is used unchanged.
        return new EmptyReplicationRunnable(replicationContext, replicationRunnable, type, reason);
    }

    @Nonnull
    private static PushReplicationRunnableBase newRunnableOperation(ReplicationEventType type,
            ReplicationContext<PushReplicationSettings> context, PushOperationContext operationContext) {
        // Each of the five supported event types maps to exactly one runnable class.
        switch (type) {
            case DEPLOY:
                return new PushReplicationDeployRunnable(context, operationContext);
            case MKDIR:
                return new PushReplicationMkDirRunnable(context, operationContext);
            case DELETE:
                return new PushReplicationDeleteRunnable(context, operationContext);
            case PROPERTY_CHANGE:
                return new PushReplicationPropertyChangeRunnable(context, operationContext);
            case STATS_CHANGE:
                return new PushReplicationStatsChangeRunnable(context, operationContext);
            default:
                throw new IllegalArgumentException("Cannot handle unknown replication event: " + type);
        }
    }
}
