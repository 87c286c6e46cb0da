/*
 * Drains an event queue on a pool thread while holding its consumption lock, until a poll times
 * out. Delete events go to a reducing executor and other events run directly.
 */
package org.talleto.addon.replication.core.local.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueueConsumer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(EventQueueConsumer.class);

    private EventQueue queue;
    private EventReducingExecutor reducingExecutor;

    public EventQueueConsumer(EventQueue queue, EventReducingExecutor reducingExecutor) {
        this.queue = queue;
        this.reducingExecutor = reducingExecutor;
    }

    @Override
    public void run() {
        // Another consumer is already draining this queue, so this one has nothing to do.
        if (!queue.tryLock()) {
            log.debug("Unable to acquire consumption lock on {}", queue);
            return;
        }
        try {
            pollEvents();
        } catch (InterruptedException e) {
            log.error("Exception occurred while polling for for events from " + queue, e);
            try {
                // Deletes still buffered are flushed before the thread's interrupt flag is
                // restored.
                reducingExecutor.executeRemainingEvents();
            } catch (InterruptedException flushInterrupted) {
                log.error("Interrupted while executing remaining events from " + queue, flushInterrupted);
            }
            Thread.currentThread().interrupt();
        } finally {
            log.debug("Releasing consumption lock on {}", queue);
            queue.unlock();
        }
    }

    private void pollEvents() throws InterruptedException {
        EventQueueItem nextEvent;
        while ((nextEvent = queue.poll()) != null) {
            if (reducingExecutor.reducible(nextEvent)) {
                reducingExecutor.reduceAndExecute(nextEvent);
            } else {
                // Buffered deletes run first so events keep their queue order across types.
                reducingExecutor.executeRemainingEvents();
                executeEvent(nextEvent);
            }
        }
        // The loop ended on a poll timeout, and buffered deletes must run before the lock is
        // released.
        reducingExecutor.executeRemainingEvents();
    }

    private void executeEvent(EventQueueItem nextEvent) throws InterruptedException {
        queue.getExecutableEvent(nextEvent).run();
    }

}
