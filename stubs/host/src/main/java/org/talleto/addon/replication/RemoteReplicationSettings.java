// Stand-in for the server core: the settings of a pull replication run (a remote's cache from its source URL).
package org.talleto.addon.replication;

import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

public class RemoteReplicationSettings extends ReplicationBaseSettings {

    private final ReplicationAddon.Overwrite overwrite;
    private ReplicationEventType eventType;
    private boolean isFile;

    RemoteReplicationSettings(RepoPath repoPath, String url, boolean deleteExisting, boolean includeProperties,
            int socketTimeoutMillis, ReplicationAddon.Overwrite overwrite) {
        super(repoPath, url, deleteExisting, includeProperties, false, false, socketTimeoutMillis, null);
        this.overwrite = overwrite;
    }

    public ReplicationAddon.Overwrite getOverwrite() {
        return overwrite;
    }

    /**
     * The event that an event-based pull replicates (null for a full pull).
     */
    public ReplicationEventType getEventType() {
        return eventType;
    }

    public void setEventType(ReplicationEventType eventType) {
        this.eventType = eventType;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }
}
