// Stand-in for the server core: the high-availability add-on as the work queues ask it for a cluster-wide guard and
// the Gems add-on calls it (telling the other nodes to reindex a repository's gems versions).
package org.talleto.addon;

public interface HaAddon extends Addon {
    /**
     * The guard that keeps identical work items of the queue from running on two nodes at once (null: none).
     */
    Object getConflictsGuard(String queueName);

    void propagateGemsVersionsReindex(String repoKey);
}
