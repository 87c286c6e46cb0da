/*
 * Pairs an event type with the operation context that triggered it. Factories exist for deploy,
 * delete, directory creation and property change, and both parts are fixed at construction.
 */
package org.talleto.addon.replication.core.local.event;

import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.context.LocalOperationContext;

/**
 * An item queued for a replication event.
 * Holds a reference to the {@link EventType} type of this event, as well as the {@link LocalOperationContext} carrying
 * further context information of the operation that triggered this replication event.
 */
public class EventQueueItem {

    /**
     * No setters exist, so type and context never change after construction, though the context
     * object itself has public mutable fields.
     */
    private EventType type;
    private LocalOperationContext operationContext;

    /**
     * Every factory passes a fixed type, so only the context argument can trip the null checks.
     */
    public static EventQueueItem deploy(LocalOperationContext operationContext) {
        return new EventQueueItem(EventType.DEPLOY, operationContext);
    }

    public static EventQueueItem delete(LocalOperationContext operationContext) {
        return new EventQueueItem(EventType.DELETE, operationContext);
    }

    public static EventQueueItem mkDir(LocalOperationContext operationContext) {
        return new EventQueueItem(EventType.MKDIR, operationContext);
    }

    public static EventQueueItem propertyChange(LocalOperationContext operationContext) {
        return new EventQueueItem(EventType.PROPERTY_CHANGE, operationContext);
    }

    public EventType type() {
        return type;
    }

    public LocalOperationContext context() {
        return operationContext;
    }

    /**
     * Private, so items come only from the factories; rejecting nulls here lets the queue and
     * executors call type() and context() without null checks.
     */
    private EventQueueItem(EventType type, LocalOperationContext operationContext) {
        if (type == null) {
            throw new IllegalArgumentException("An event queue item cannot be constructed with a null type.");
        }
        if (operationContext == null) {
            throw new IllegalArgumentException("An event queue item cannot be constructed with a null operation " +
                    "context.");
        }

        this.type = type;
        this.operationContext = operationContext;
    }

    @Override
    public String toString() {
        return "EventQueueItem{" +
                "type=" + type +
                ", operationContext=" + operationContext +
                '}';
    }
}
