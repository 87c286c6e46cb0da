/*
 * Stands in for a push replication step that is skipped. It reuses the wrapped runnable's
 * operation context and repo path, sends nothing to the target, logs the skipped type and reason
 * at debug level, and sets a positive replication status.
 */
package org.talleto.addon.replication.core.push.runnable;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyReplicationRunnable extends PushReplicationRunnableBase {

    private static final Logger log = LoggerFactory.getLogger(EmptyReplicationRunnable.class);

    private final ReplicationRunnable replicationRunnable;
    private final ReplicationEventType skippedType;
    private final String reason;

    @Override
    public RepoPath repoPath() {
        return replicationRunnable.repoPath();
    }

    /**
     * Package-private. The wrapped runnable must not be null, because its operation context is
     * read in the super call before any field is set.
     */
    EmptyReplicationRunnable(
            ReplicationContext<PushReplicationSettings> context,
            PushReplicationRunnableBase replicationRunnable,
            ReplicationEventType type,
            String reason) {
        super(context, replicationRunnable.operationContext);
        this.skippedType = type;
        this.replicationRunnable = replicationRunnable;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Replication of {} skipped {} ({})",
                    skippedType, reason, replicationRunnable.repoPath());
        }

        // A skipped step ends with the same positive status that a completed request would set.
        setReplicationStatus(true);
    }

    @Override
    public ReplicationEventType type() {
        // EMPTY is returned whatever skippedType was given; that value appears only in the debug
        // log.
        return ReplicationEventType.EMPTY;
    }
}
