// Stand-in for the server core: gives a work queue the guard that keeps its identical items from running at once
// across the nodes of a cluster.
package org.talleto.workqueue;

public interface WorkQueueConflictsGuardProvider {
    Object getConflictsGuard(String queueName, Object queue);
}
