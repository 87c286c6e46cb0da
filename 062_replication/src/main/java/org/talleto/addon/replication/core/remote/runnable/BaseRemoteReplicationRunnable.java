/*
 * Holds the state that the remote replication runnables share: the replication context, the remote
 * file-listing entry being handled and that entry's path in the local cache.
 */
package org.talleto.addon.replication.core.remote.runnable;

import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.repo.RepoPath;

public abstract class BaseRemoteReplicationRunnable implements RemoteReplicationRunnable {
    protected final ReplicationContext<RemoteReplicationSettings> context;
    protected final FileListElement fileListElement;
    /**
     * Local path that subclasses check for existence and skip rules before downloading.
     */
    protected final RepoPath repoPathAtCache;

    public BaseRemoteReplicationRunnable(ReplicationContext<RemoteReplicationSettings> context,
            FileListElement fileListElement,
            RepoPath repoPathAtCache) {
        this.context = context;
        this.fileListElement = fileListElement;
        this.repoPathAtCache = repoPathAtCache;
    }
}
