// Stand-in for the server core: the high-availability add-on as the work queues ask it for a cluster-wide guard.
package org.talleto.addon;

public interface HaAddon extends Addon {
    /**
     * The guard that keeps identical work items of the queue from running on two nodes at once (null: none).
     */
    Object getConflictsGuard(String queueName);
}
