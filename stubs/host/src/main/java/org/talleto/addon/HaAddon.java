// Stand-in for the server core: the high-availability add-on as the work queues ask it for a cluster-wide guard and
// the format add-ons call it (the Gems add-on telling the other nodes to reindex a repository's gems versions, the
// NuGet add-on sending them its package cache changes).
package org.talleto.addon;

import org.talleto.addon.ha.workitem.HaMessageWorkItem;

public interface HaAddon extends Addon {

    /**
     * The guard that keeps identical work items of the queue from running on two nodes at once (null: none).
     */
    Object getConflictsGuard(String queueName);

    String getCurrentMemberServerId();

    /**
     * Whether this server runs as a licensed cluster node.
     */
    boolean isHaEnabled();

    /**
     * Sends the message to the other nodes, in the background.
     */
    void notifyAsync(HaMessageWorkItem workItem);

    void propagateGemsVersionsReindex(String repoKey);

    /**
     * The servers of the cluster (this one alone when there is none).
     */
    java.util.List<org.talleto.storage.db.servers.model.ArtifactoryServer> getAllArtifactoryServers();

    /**
     * Tells the other nodes that a replication channel was opened here.
     */
    void propagateReplicationListener(org.talleto.addon.replication.event.ReplicationOwnerModel owner);

    /**
     * Tells the other nodes that a replication channel was closed here.
     */
    void propagateRemoveReplicationListener(org.talleto.addon.replication.event.ReplicationOwnerModel owner);

    /**
     * Sends replication events to the node that holds a repository's event stream.
     */
    void propagateReplicationEvents(String node, org.talleto.addon.replication.event.ReplicationEventQueueWorkItem events);

    /**
     * The cluster-wide semaphore of that name (one permit).
     */
    org.talleto.addon.ha.semaphore.SemaphoreWrapper getSemaphore(String semaphoreName);
}
