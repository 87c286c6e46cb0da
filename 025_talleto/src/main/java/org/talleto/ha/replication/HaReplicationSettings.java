/*
 * Builds replication settings for a whole repository on an HA peer from a connection and a
 * repository key. The superclass is configured for the repository root with a URL made of the
 * connection URL followed by the key. A PushReplicationSettings for the same root and URL is also
 * built, carrying the peer's proxy, credentials and a replication key derived from the repository
 * key and the URL. The getters expose the connection, that push settings object and this object
 * itself.
 */
package org.talleto.ha.replication;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.repo.RepoPathFactory;
import org.talleto.util.IdUtils;

public class HaReplicationSettings extends RemoteReplicationSettings {
    /**
     * The same false value is passed in several positions of both constructors, so both settings
     * objects are built with identical flags.
     */
    private static final boolean deletionFlag = false;
    private final PushReplicationSettings localReplicationSettings;
    private final HaConnectionDetails connectionDetails;
    private final boolean copyMavenMetadata;

    public HaReplicationSettings(HaConnectionDetails conn, String repoKey, boolean copyMavenMetadata) {
        // The URL is plain concatenation, so a key libs appended to the connection URL gives that
        // URL followed directly by libs.
        super(RepoPathFactory.create(repoKey, ""), true, 0, deletionFlag,
                true, deletionFlag, ReplicationAddon.Overwrite.force, null, conn.url + repoKey, 15000);
        this.copyMavenMetadata = copyMavenMetadata;
        this.localReplicationSettings = new PushReplicationSettings(RepoPathFactory.create(repoKey, ""),
                conn.url + repoKey, conn.proxyDescriptor, 15000, conn.user, conn.password,
                deletionFlag, true, false, false, IdUtils.createReplicationKey(repoKey, conn.url));
        this.connectionDetails = conn;
    }

    public boolean isCopyMavenMetadata() {
        return copyMavenMetadata;
    }

    public PushReplicationSettings getLocalReplicationSettings() {
        return localReplicationSettings;
    }

    public RemoteReplicationSettings getRemoteReplicationSettings() {
        return this;
    }

    public HaConnectionDetails getConnectionDetails() {
        return connectionDetails;
    }
}
