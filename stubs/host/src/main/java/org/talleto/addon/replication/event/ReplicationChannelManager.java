// Stand-in for the server core: keeps the event-based replication channels of one direction.
package org.talleto.addon.replication.event;

import java.util.List;
import java.util.Set;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.version.ArtifactoryVersion;

public interface ReplicationChannelManager {

    ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel, String targetNode,
            String requestOrigin, ArtifactoryVersion artifactoryVersion);

    void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel);

    List<String> getNodeChannels(ChannelType channelType);

    void handleReplicationEvents(ReplicationEventQueueWorkItem events);

    default void handleReplicationEvent(String repoKey, ReplicationEventQueueItem event) {
    }

    void handlePropagatedRemoteReplicationEvents(ReplicationEventQueueWorkItem events);

    boolean hasRemoteReplicationForRepo(String repoKey);

    Set<String> getRemoteRepoSubscribers(String repoKey);

    void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor);

    void destroy();
}
