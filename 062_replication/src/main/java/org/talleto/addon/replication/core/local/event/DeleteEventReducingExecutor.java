/*
 * Buffers consecutive delete events that lie under one tracked parent path, and runs them in order
 * when a delete outside that parent arrives or the consumer asks for a flush. A delete of the
 * tracked parent itself first drops buffered deletes of its direct children from the tail, then is
 * buffered. A deeper descendant moves the tracked parent down to that descendant's own parent.
 * Buffer and parent are plain fields without locking, and EventQueue gives each consumer its own
 * instance. Execution goes through the owning queue's runnable.
 */
package org.talleto.addon.replication.core.local.event;

import java.util.ArrayDeque;

import org.talleto.addon.replication.core.EventType;
import org.talleto.repo.RepoPath;

/**
 * Collects consecutive events of type {@link org.talleto.addon.replication.core.EventType#DELETE} of the given
 * {@link EventQueue} that share the nearest parent, and executes them together. <br/>
 * Delete events of direct children queued right before their parent's delete event are dropped, since deleting the
 * parent covers them.
 */
public class DeleteEventReducingExecutor implements EventReducingExecutor {

    private RepoPath currentParentOfDeleteQueue = null;
    private ArrayDeque<EventQueueItem> deleteQueue = new ArrayDeque<>();
    private EventQueue queue;

    public DeleteEventReducingExecutor(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public boolean reducible(EventQueueItem event) {
        return EventType.DELETE.equals(event.type());
    }

    @Override
    public void reduceAndExecute(EventQueueItem event) throws InterruptedException {
        // Example: with parent /a and buffer [/a/x, /a/y], a delete of /a removes both children
        // and leaves [/a], with the parent of /a now tracked.
        if (isCurrentParentOfDeleteQueue(event)) {
            reduceDirectChildrenAndAddEventToQueue(event);
            return;
        }

        boolean joinedQueue = joinDeleteQueue(event);
        if (!joinedQueue) {
            // The event is unrelated to the current run, so the run executes before the event
            // starts a new one.
            executeRemainingEventsAndResetParent();
            joinEventToEmptyQueue(event);
        }
    }

    @Override
    public void executeRemainingEvents() throws InterruptedException {
        EventQueueItem toDelete;
        while ((toDelete = deleteQueue.poll()) != null) {
            executeEvent(toDelete);
        }
    }

    /**
     * @return True if the given event path refers to the current parent
     */
    private boolean isCurrentParentOfDeleteQueue(EventQueueItem event) {
        // A null tracked parent never matches, so the first event falls through to joining the
        // empty buffer.
        return event.context().repoPath.equals(currentParentOfDeleteQueue);
    }

    /**
     * Adds the given event to an empty queue
     */
    private void joinEventToEmptyQueue(EventQueueItem event) {
        setCurrentParent(event);
        deleteQueue.offer(event);
    }

    /**
     * Adds the given event to the current queue of deletions after reducing its direct children events
     */
    private void reduceDirectChildrenAndAddEventToQueue(EventQueueItem event) {
        setCurrentParent(event);
        reduceDirectChildren(event);
        deleteQueue.offer(event);
    }

    private void setCurrentParent(EventQueueItem event) {
        RepoPath eventRepoPath = event.context().repoPath;
        // A root path has no parent, so it is tracked as its own parent.
        currentParentOfDeleteQueue = !eventRepoPath.isRoot() ? eventRepoPath.getParent() : eventRepoPath;
    }

    private void reduceDirectChildren(EventQueueItem event) {
        // Stops at the first tail entry that is not a direct child; e.g. with parent /a/b and
        // buffer [/a/x, /a/b/c], a delete of /a/b removes only /a/b/c.
        while (queueTailIsDirectChildEvent(event)) {
            deleteQueue.removeLast();
        }
    }

    private boolean queueTailIsDirectChildEvent(EventQueueItem event) {
        EventQueueItem tail = deleteQueue.peekLast();
        return tail != null && event.context().repoPath.equals(tail.context().repoPath.getParent());
    }

    private boolean joinDeleteQueue(EventQueueItem event) {
        if (deleteQueue.isEmpty()) {
            joinEventToEmptyQueue(event);
            return true;
        }

        if (eventIsDescendantOfCurrentParent(event)) {
            // Example: with parent /a, a delete of /a/b/c is buffered and the tracked parent moves
            // down to /a/b.
            if (!eventIsChildOfCurrentParent(event)) {
                setCurrentParent(event);
            }
            deleteQueue.offer(event);
            return true;
        }

        return false;
    }

    private boolean eventIsChildOfCurrentParent(EventQueueItem event) {
        return currentParentOfDeleteQueue.equals(event.context().repoPath.getParent());
    }

    private boolean eventIsDescendantOfCurrentParent(EventQueueItem event) {
        RepoPath repoPath = event.context().repoPath;
        RepoPath currentEventParent = repoPath.getParent();
        // Walks every ancestor until getParent returns null, so a path at any depth below the
        // tracked parent counts.
        while (currentEventParent != null) {
            if (currentEventParent.equals(currentParentOfDeleteQueue)) {
                return true;
            }
            currentEventParent = currentEventParent.getParent();
        }
        return false;
    }

    private void executeRemainingEventsAndResetParent() throws InterruptedException {
        executeRemainingEvents();
        // Cleared so the next event is judged without the finished run's parent.
        currentParentOfDeleteQueue = null;
    }

    private void executeEvent(EventQueueItem event) throws InterruptedException {
        queue.getExecutableEvent(event).run();
    }
}
