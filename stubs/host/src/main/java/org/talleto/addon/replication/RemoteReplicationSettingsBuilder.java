// Stand-in for the server core: builds the settings of a pull replication run.
package org.talleto.addon.replication;

import org.talleto.repo.RepoPath;

public class RemoteReplicationSettingsBuilder {

    private final RepoPath repoPath;
    private String url;
    private boolean deleteExisting;
    private boolean includeProperties;
    private int timeout = 15000;
    private ReplicationAddon.Overwrite overwrite = ReplicationAddon.Overwrite.never;

    public RemoteReplicationSettingsBuilder(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RemoteReplicationSettingsBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RemoteReplicationSettingsBuilder deleteExisting(boolean deleteExisting) {
        this.deleteExisting = deleteExisting;
        return this;
    }

    public RemoteReplicationSettingsBuilder includeProperties(boolean includeProperties) {
        this.includeProperties = includeProperties;
        return this;
    }

    public RemoteReplicationSettingsBuilder timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public RemoteReplicationSettingsBuilder overwrite(ReplicationAddon.Overwrite overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    public RemoteReplicationSettings build() {
        return new RemoteReplicationSettings(repoPath, url, deleteExisting, includeProperties, timeout, overwrite);
    }
}
