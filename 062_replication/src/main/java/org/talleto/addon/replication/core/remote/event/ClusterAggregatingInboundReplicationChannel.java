/*
 * Keeps a record, for the inbound manager, of a repository channel registered for the cluster and
 * of which owner asked for it, so the manager can report that owner as a subscriber. Incoming
 * event batches are only logged at debug level, and destroy and reload do nothing, so the channel
 * holds nothing beyond the owner string.
 */
package org.talleto.addon.replication.core.remote.event;

import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps all cluster members replication channels
 */
public class ClusterAggregatingInboundReplicationChannel implements ReplicationChannel {

    private static final Logger log = LoggerFactory.getLogger(ClusterAggregatingInboundReplicationChannel.class);

    private String owner;

    /**
     * Package-private. InboundRemoteReplicationManager builds it when an owner model asks for an
     * inbound cluster channel.
     */
    ClusterAggregatingInboundReplicationChannel(String owner) {
        this.owner = owner;
    }

    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem event) {
        log.debug("Inbound cluster replication channel received events {}", event);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {

    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.inboundCluster;
    }

    @Override
    public String getOwner() {
        return owner;
    }
}
