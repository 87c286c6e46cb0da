package org.talleto.addon.replication.core.push.event;

/**
 * Defines an interface for replication event reduction.
 *
 */
public interface EventReducingExecutor {

    /**
     * @param event The event to be checked.
     * @return True if this executor is capable of reducing this event.
     */
    boolean reducible(PushReplicationEventQueueItem event);

    /**
     * Reduces the event execution if possible otherwise joins it to the current sequential event if something was
     * queued or executes and joins the new sequential event.
     *
     * @throws InterruptedException Thrown if polling is interrupted.
     */
    void reduceAndExecute(PushReplicationEventQueueItem event) throws InterruptedException;

    /**
     * Executes all the remaining queued events.
     *
     * @throws InterruptedException Thrown if polling is interrupted.
     */
    void executeRemainingEvents() throws InterruptedException;
}
