/*
 * Contract a queue consumer uses to batch some events and flush the ones it holds.
 */
package org.talleto.addon.replication.core.local.event;

public interface EventReducingExecutor {
    boolean reducible(EventQueueItem nextEvent);

    void reduceAndExecute(EventQueueItem nextEvent) throws InterruptedException;

    void executeRemainingEvents() throws InterruptedException;
}
