/*
 * Builds the producer a RemoteReplicator runs, letting callers supply a producer other than
 * RemoteReplicationProducer for the given context.
 */
package org.talleto.addon.replication.core.remote;

import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.core.BaseReplicationProducer;
import org.talleto.addon.replication.core.context.ReplicationContext;

public interface RemoteReplicationProducerFactory {
    BaseReplicationProducer<RemoteReplicationSettings> create(
            ReplicationContext<RemoteReplicationSettings> context);
}
