// Stand-in for the server core: an event-based replication channel.
package org.talleto.addon.replication.event;

import org.talleto.descriptor.config.CentralConfigDescriptor;

public interface ReplicationChannel {

    void handleReplicationEvents(ReplicationEventQueueWorkItem events);

    /**
     * One event; channels that take events in batches only ignore it.
     */
    default void handleReplicationEvent(ReplicationEventQueueItem event) {
    }

    void destroy();

    void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor);

    ChannelType getChannelType();

    String getOwner();
}
