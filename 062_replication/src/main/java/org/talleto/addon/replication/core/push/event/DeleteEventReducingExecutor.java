package org.talleto.addon.replication.core.push.event;

import java.util.ArrayDeque;

import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

/**
 * Holds back consecutive DELETE events from one subtree so that a directory delete can replace the
 * queued deletes of its direct children. The deque keeps arrival order. currentParentOfDeleteQueue
 * is the parent of the latest joined path (or the path itself for a root), and null when nothing
 * is pending.
 */
public class DeleteEventReducingExecutor implements EventReducingExecutor {
    private RepoPath currentParentOfDeleteQueue = null;
    private ArrayDeque<PushReplicationEventQueueItem> deleteQueue = new ArrayDeque<>();
    private EventQueue queue;

    public DeleteEventReducingExecutor(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public boolean reducible(PushReplicationEventQueueItem event) {
        return ReplicationEventType.DELETE.equals(event.getEventType());
    }

    /**
     * Joins a new delete event to the existing queue or executes the current queue if needed and
     * reduces duplicates if parent is already in queue.
     */
    @Override
    public void reduceAndExecute(PushReplicationEventQueueItem event) throws InterruptedException {
        // The event's path equals the current parent, so it is the directory that holds the queued
        // tail items, and those items can be dropped.
        if (isCurrentParentOfDeleteQueue(event)) {
            // reduce duplication of events on the same parent
            reduceDirectChildrenAndAddEventToQueue(event);
        } else {
            boolean joinedQueue = joinDeleteQueue(event);
            if (!joinedQueue) {
                // The old batch is executed before the new one starts, so deletes still run in
                // arrival order across batches.
                executeRemainingEventsAndResetParent();
                joinEventToEmptyQueue(event);
            }
        }
    }

    /**
     * @see #joinDeleteQueue(PushReplicationEventQueueItem)
     * @see #reduceDirectChildren(PushReplicationEventQueueItem)
     */
    @Override
    public void executeRemainingEvents() throws InterruptedException {
        PushReplicationEventQueueItem toDelete;
        while ((toDelete = deleteQueue.poll()) != null) {
            executeEvent(toDelete);
        }
    }

    /**
     * @return True if the event is going to be joined to an existing queue.
     */
    private boolean isCurrentParentOfDeleteQueue(PushReplicationEventQueueItem event) {
        return event.context().repoPath.equals(currentParentOfDeleteQueue);
    }

    /**
     * Joins event to the empty delete queue.
     */
    private void joinEventToEmptyQueue(PushReplicationEventQueueItem event) {
        setCurrentParent(event);
        deleteQueue.offer(event);
    }

    /**
     * Reduces before joining the current queue.
     *
     * @see #reduceDirectChildren(PushReplicationEventQueueItem)
     */
    private void reduceDirectChildrenAndAddEventToQueue(PushReplicationEventQueueItem event) {
        setCurrentParent(event);
        reduceDirectChildren(event);
        deleteQueue.offer(event);
    }

    private void setCurrentParent(PushReplicationEventQueueItem event) {
        RepoPath eventRepoPath = event.context().repoPath;
        // A root has no parent, so the root path itself becomes the parent.
        currentParentOfDeleteQueue = !eventRepoPath.isRoot() ? eventRepoPath.getParent() : eventRepoPath;
    }

    /**
     * Reduce (remove) all tailing events that are direct children of this event, as this event will recursively
     * delete them.
     */
    private void reduceDirectChildren(PushReplicationEventQueueItem event) {
        // Only tail entries are checked, and only direct children. Removal stops at the first tail
        // that is not a child. Example: queue [a/b/x, a/b/y] with event a/b leaves the queue empty
        // before a/b is added.
        while (queueTailIsDirectChildEvent(event)) {
            deleteQueue.removeLast();
        }
    }

    private boolean queueTailIsDirectChildEvent(PushReplicationEventQueueItem event) {
        PushReplicationEventQueueItem tail = deleteQueue.peekLast();
        return tail != null && event.context().repoPath.equals(tail.context().repoPath.getParent());
    }

    /**
     * Joins the delete queue if:
     * <ol>
     * <li>is empty</li>
     * <li>parent is in parent hierarchy of the created sub-tree</li>
     * </ol>
     *
     * @return True if this event was able to join an existing delete queue.
     * @see #eventIsChildOfCurrentParent(PushReplicationEventQueueItem)
     * @see #eventIsDescendantOfCurrentParent(PushReplicationEventQueueItem)
     */
    private boolean joinDeleteQueue(PushReplicationEventQueueItem event) {
        if (deleteQueue.isEmpty()) {
            // is the first event to the queue
            joinEventToEmptyQueue(event);
            return true;
        } else if (eventIsDescendantOfCurrentParent(event)) {
            // new event is in the hierarchy of the queue parent, so will need to change the queue parent
            if (!eventIsChildOfCurrentParent(event)) {
                // A deeper event moves the parent down to its own parent, so later events are
                // compared against that deeper directory.
                setCurrentParent(event);
            }
            // else event already has a sibling in the queue
            deleteQueue.offer(event);
            return true;
        }
        // else event is not a descendant so needs to execute the current queue.
        return false;
    }

    /**
     * @return True if the event is a direct child of the queued parent.
     */
    private boolean eventIsChildOfCurrentParent(PushReplicationEventQueueItem event) {
        return currentParentOfDeleteQueue.equals(event.context().repoPath.getParent());
    }

    /**
     * @return True if the event is in the parent hierarchy of the current queue parent.
     */
    private boolean eventIsDescendantOfCurrentParent(PushReplicationEventQueueItem event) {
        RepoPath currentEventParent = event.context().repoPath.getParent();
        // Only the event's ancestors are compared, never its own path. Climbing stops when
        // getParent() returns null.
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
        // A null parent makes the next event start a fresh batch through joinEventToEmptyQueue.
        currentParentOfDeleteQueue = null;    // queue was executed so reset parent.
    }

    private void executeEvent(PushReplicationEventQueueItem event) {
        queue.getExecutableEvent(event).run();
    }
}
