/*
 * Contract between inbound channels and their processing: a batch is either stored, followed by a
 * per-repository work item on an @Async work queue run as system, or submitted directly.
 */
package org.talleto.addon.replication.core.remote.event;

import org.talleto.addon.replication.core.ReplicationRepoWorkItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.api.repo.Async;

public interface InboundReplicationEventsQueue {

    void putInboundReplicationEvents(ReplicationEventQueueWorkItem event);

    @Async(workQueue = true, authenticateAsSystem = true)
    void putInboundReplicationEventsInternal(ReplicationRepoWorkItem replicationRepoWorkItem);

    void submitInboundReplicationEventsInternal(ReplicationEventQueueWorkItem event);
}
