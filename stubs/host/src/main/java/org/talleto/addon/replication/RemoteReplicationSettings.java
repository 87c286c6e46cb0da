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

    /**
     * The settings of a pull run as the HA synchronisation makes them; its progress marks and response writer are not
     * kept (this core's runs report through their status holder).
     */
    protected RemoteReplicationSettings(RepoPath repoPath, boolean progress, int mark, boolean deleteExisting,
            boolean includeProperties, boolean checkBinaryExistenceInFilestore, ReplicationAddon.Overwrite overwrite,
            java.io.Writer responseWriter, String url, int socketTimeoutMillis) {
        super(repoPath, url, deleteExisting, includeProperties, false, checkBinaryExistenceInFilestore,
                socketTimeoutMillis, null);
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
