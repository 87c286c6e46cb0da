// Stand-in for the server core: told when a replication channel is opened or closed.
package org.talleto.addon.replication.event;

import org.talleto.version.ArtifactoryVersion;

public interface ReplicationChannelListener {

    ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel, String targetNode,
            String requestOrigin, ArtifactoryVersion artifactoryVersion);

    /**
     * As the four-argument form, with no request origin.
     */
    default ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode, ArtifactoryVersion artifactoryVersion) {
        return establishReplicationChannel(replicationOwnerModel, targetNode, null, artifactoryVersion);
    }

    void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel);
}
