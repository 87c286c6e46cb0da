/*
 * Maps a replication event type to a new runnable for that event, passing the same replication and
 * operation contexts to each. Each call builds a fresh instance, whose constructor validates the
 * context.
 */
package org.talleto.addon.replication.core.local.runnable;

import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;

/**
 * Creates runnable for each replication event type
 */
public abstract class LocalReplicationRunnableFactory {

    /**
     * Returns runnable by event type
     *
     * @param type event type
     * @return replication runnable
     */
    public static BaseLocalReplicationRunnable newRunnable(EventType type,
            ReplicationContext<LocalReplicationSettings> context, LocalOperationContext operationContext) {
        // Switching on a null enum throws a NullPointerException before any case is reached, so
        // type must not be null.
        switch (type) {
            case MKDIR:
                return new LocalReplicationMkDirRunnable(context, operationContext);
            case DEPLOY:
                return new LocalReplicationDeployRunnable(context, operationContext);
            case DELETE:
                return new LocalReplicationDeleteRunnable(context, operationContext);
            case PROPERTY_CHANGE:
                return new LocalReplicationPropertyChangeRunnable(context, operationContext);
            case STATS_CHANGE:
                return new LocalReplicationStatsChangeRunnable(context, operationContext);
            // Reached by any event type that has no case here. It surfaces as an
            // IllegalArgumentException naming the type.
            default:
                throw new IllegalArgumentException("Cannot handle unknown replication event: " + type);
        }
    }
}
