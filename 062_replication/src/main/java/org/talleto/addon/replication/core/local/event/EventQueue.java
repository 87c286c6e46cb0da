/*
 * Accepts replication events for one local replication, filters them against the current context's
 * settings and target, and buffers them in a bounded queue. When an accepted event finds no
 * consumer holding the lock, a new consumer is submitted to the caller's pool. That consumer locks
 * the queue, polls it and asks this class for a runnable per event. The context is read at each
 * check, poll and runnable creation, so a context set through setContext also applies to events
 * already waiting.
 */
package org.talleto.addon.replication.core.local.event;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.local.runnable.LocalReplicationRunnableFactory;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A replication event queue.
 * <p/>
 * Receives new events through the {@link #offer(java.util.concurrent.ExecutorService, EventQueueItem)}
 * method. <br/>
 * Prepares a consumption task running asynchronously by a given {@link ExecutorService}, if no consume task is in
 * progress currently, and then consumes this queue in a synchronized manner ({@link DeleteEventReducingExecutor}).
 */
public class EventQueue {

    private static final Logger log = LoggerFactory.getLogger(EventQueue.class);

    /**
     * Held by the active consumer for its whole drain; offer only checks whether it is held to
     * decide whether to start another consumer.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Capacity comes from the configured constant; when the queue is full, offer refuses new
     * events instead of blocking.
     */
    private BlockingQueue<EventQueueItem> queue =
            new ArrayBlockingQueue<>(ConstantValues.replicationEventQueueSize.getInt());

    private ReplicationContext<LocalReplicationSettings> context;

    EventQueue(ReplicationContext<LocalReplicationSettings> context) {
        setContext(context);
    }

    void setContext(ReplicationContext<LocalReplicationSettings> context) {
        this.context = context;
    }

    /**
     * Returns false when the event is invalid, filtered out or the queue is full, and true once it
     * is queued, even if starting a consumer then fails.
     */
    boolean offer(ExecutorService pool, EventQueueItem queueItem) {
        if (eventIsInvalid(queueItem)) {
            return false;
        }

        if (refuseEvent(queueItem)) {
            return false;
        }

        // Queue the event, refusing it if the queue is full
        boolean pathAddedToQueue = queue.offer(queueItem);
        if (!pathAddedToQueue) {
            log.warn("Refusing to queue replication event for '{}': queue is full.", queueItem.context().repoPath);
            return false;
        }

        // If the queue is not currently running, spawn a new runnable task to consume the events that are queuing
        if (!lock.isLocked()) {
            log.debug("No active queue consumer found: creating new consumer");
            try {
                // Each consumer gets a fresh delete reducer; a consumer that loses the race for
                // the lock returns without doing any work.
                pool.execute(new EventQueueConsumer(this, new DeleteEventReducingExecutor(this)));
            } catch (Exception e) {
                // A submission failure is only logged; the event stays queued for a consumer
                // started by a later offer.
                log.error("Error occurred while submitting replication event consumer for '{}': {}",
                        context.settings.getRepoPath(), e.getMessage());
                log.debug("Error occurred while submitting replication event consumer for '" +
                        context.settings.getRepoPath() + "'", e);
            }
        }

        return true;
    }

    EventQueueItem poll() throws InterruptedException {
        // Waits up to the context's poll wait time; the null returned on timeout is what ends a
        // consumer's loop.
        return queue.poll(context.pollWaitTimeMillis, TimeUnit.MILLISECONDS);
    }

    Runnable getExecutableEvent(EventQueueItem item) {
        // Built at execution time, so the runnable uses the context current then, not the one from
        // queueing time.
        return LocalReplicationRunnableFactory.newRunnable(item.type(), context, item.context());
    }

    void clear() {
        queue.clear();
    }

    boolean tryLock() {
        // Does not wait; the lock must later be released through unlock by the same thread, as
        // ReentrantLock requires.
        return lock.tryLock();
    }

    void unlock() {
        lock.unlock();
    }

    boolean isLocked() {
        return lock.isLocked();
    }

    private boolean eventIsInvalid(EventQueueItem queueItem) {
        LocalOperationContext itemContext = queueItem.context();
        // Only a missing repo path makes an event invalid; the log names the replication's path
        // because the event has none.
        if (itemContext.repoPath == null) {
            log.warn("Refusing to queue replication event for '{}': event operation context has no repo path.",
                    context.settings.getRepoPath());
            return true;
        }
        return false;
    }

    /**
     * The checks run in this order, and the first match decides which reason is logged.
     */
    private boolean refuseEvent(EventQueueItem queueItem) {
        // Events that originated from the target server are not replicated back to it
        if (eventOriginatedFromTargetServer(queueItem)) {
            LocalOperationContext queueContext = queueItem.context();
            log.debug("Refusing to queue replication event for '{}': the target server '{}' is equal to one " +
                    "of the origin '{}' of this event.",
                    queueContext.repoPath, context.target.id, queueContext.originatedHeaders);
            return true;
        }

        if (deleteEventAndDeleteIsDisabled(queueItem)) {
            log.debug("Refusing to queue delete replication event for '{}': delete is not enabled.",
                    queueItem.context().repoPath);
            return true;
        }

        if (propertiesEventAndPropertiesAreDisabled(queueItem)) {
            log.debug("Refusing to queue properties replication event for '{}': properties are not enabled.",
                    queueItem.context().repoPath);
            return true;
        }

        if (!itemPathAccepted(queueItem)) {
            log.debug("Refusing to queue replication event for '{}': doesn't adhere to the accepted path prefix.",
                    queueItem.context().repoPath);
            return true;
        }

        return false;
    }

    private boolean eventOriginatedFromTargetServer(EventQueueItem queueItem) {
        Set<String> originatedHeaders = queueItem.context().originatedHeaders;
        // A null origin set never matches, so events without recorded origins pass this check.
        if (originatedHeaders != null && originatedHeaders.contains(context.target.id)) {
            return true;
        }
        return false;
    }

    private boolean deleteEventAndDeleteIsDisabled(EventQueueItem queueItem) {
        if (EventType.DELETE.equals(queueItem.type()) && !context.settings.isDeleteExisting()) {
            return true;
        }
        return false;
    }

    private boolean propertiesEventAndPropertiesAreDisabled(EventQueueItem queueItem) {
        // Only property-change events are dropped; statistics changes pass even when properties
        // are excluded.
        if (!context.settings.isIncludeProperties() && EventType.PROPERTY_CHANGE.equals(queueItem.type())) {
            return true;
        }
        return false;
    }

    private boolean itemPathAccepted(EventQueueItem queueItem) {
        RepoPath replicationRepoPath = context.settings.getRepoPath();
        // A replication of the repository root accepts every path.
        if (replicationRepoPath.isRoot()) {
            return true;
        }

        RepoPath queueItemParent = queueItem.context().repoPath;
        // Example: for replication path org, item org/a/b.jar climbs through org/a to org and is
        // accepted, while com/x.jar reaches the root and is refused; the root itself is never
        // compared.
        while (!queueItemParent.isRoot()) {
            if (queueItemParent.equals(replicationRepoPath)) {
                return true;
            }
            queueItemParent = queueItemParent.getParent();
        }
        return false;
    }

    @Override
    public String toString() {
        return "EventQueue{" +
                "context=" + context.settings.getRepoPath() +
                '}';
    }
}
