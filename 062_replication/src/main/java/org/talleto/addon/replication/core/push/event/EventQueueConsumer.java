package org.talleto.addon.replication.core.push.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local replication queue consumer
 *
 */
public class EventQueueConsumer implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(EventQueueConsumer.class);

    private EventQueue queue;
    private EventReducingExecutor reducingExecutor;

    /**
     * Creates a new consumer for the specified {@link EventQueue}
     *
     * @param queue Queue to be consumed.
     */
    public EventQueueConsumer(EventQueue queue, EventReducingExecutor reducingExecutor) {
        this.queue = queue;
        this.reducingExecutor = reducingExecutor;
    }

    /**
     * Consumes all the remaining events from the queue and then releases the consumption lock and returns.
     */
    @Override
    public void run() {
        // avoid multiple consumption (each queue can have 1 consumer at a given time)
        if (!queue.tryLock()) {
            log.debug("Unable to acquire consumption lock on {}", queue);
            return;
        }
        try {
            // run the consumption
            pollEvents();
        } catch (InterruptedException e) {
            log.error("Exception occurred while polling for for events from " + queue, e);
            try {
                reducingExecutor.executeRemainingEvents();
            } catch (InterruptedException flushInterrupted) {
                log.error("Interrupted while executing remaining events from " + queue, flushInterrupted);
            }
            Thread.currentThread().interrupt();
        }finally {
            log.debug("Releasing consumption lock on {}", queue);
            // The lock is released even if an event throws, so offer() can submit a new consumer.
            queue.unlock();
        }
    }

    /**
     * Consumes all the remaining events from the queue.
     *
     * @throws InterruptedException Thrown if the thread consuming the queue is interrupted.
     */
    @SuppressWarnings("Duplicates")
    private void pollEvents() throws InterruptedException {
        PushReplicationEventQueueItem nextEvent;
        // guard against the scenario in which the context isn't initialize and don't execute/check the queue
        while (queue.contextInitialized() && ((nextEvent = queue.poll()) != null)) {
            // check each queue item for replication
            if (nextEvent.checkedForReplication() || queue.shouldReplicate(nextEvent)) {
                if (reducingExecutor.reducible(nextEvent)) {
                    reducingExecutor.reduceAndExecute(nextEvent);
                } else {
                    // Pending deletes are executed before any other event, so events still run in
                    // queue order.
                    reducingExecutor.executeRemainingEvents();
                    executeEvent(nextEvent);
                }
            }
        }
        // The loop ends on a poll timeout or when the context is reset. Deletes still held by the
        // reducer are executed before the lock is released.
        reducingExecutor.executeRemainingEvents();
    }

    private void executeEvent(PushReplicationEventQueueItem nextEvent) {
        queue.getExecutableEvent(nextEvent).run();
    }
}
