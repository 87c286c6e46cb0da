/*
 * Represents one hooked local change (a deploy, delete, directory creation or property change)
 * that is waiting to be pushed to replication targets. The static factories pick the event type
 * and always start the item as not yet checked for replication. The private constructor rejects a
 * null type or context. The repository key and path are read through the wrapped operation
 * context's repo path, and equality covers the type, the context and the file flag only.
 */
package org.talleto.addon.replication.core.push.event;

import java.util.Objects;

import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Holds data of a local replication event that has been hooked, and subsequently will be replicated.
 */
public class PushReplicationEventQueueItem implements ReplicationEventQueueItem {

    private ReplicationEventType type;
    private PushOperationContext operationContext;
    private boolean isFile;
    private boolean checkedForReplication;

    /**
     * Each factory passes false for the checked flag before isFile, matching the constructor's
     * parameter order (type, context, checked, isFile); swapping the two booleans would mark items
     * as already checked.
     */
    public static PushReplicationEventQueueItem deploy(PushOperationContext operationContext,
            boolean isFile) {
        return new PushReplicationEventQueueItem(ReplicationEventType.DEPLOY, operationContext, false,
                isFile);
    }

    public static PushReplicationEventQueueItem delete(PushOperationContext operationContext,
            boolean isFile) {
        return new PushReplicationEventQueueItem(ReplicationEventType.DELETE, operationContext, false,
                isFile);
    }

    public static PushReplicationEventQueueItem mkDir(PushOperationContext operationContext,
            boolean isFile) {
        return new PushReplicationEventQueueItem(ReplicationEventType.MKDIR, operationContext, false,
                isFile);
    }

    public static PushReplicationEventQueueItem propertyChange(PushOperationContext operationContext,
            boolean isFile) {
        return new PushReplicationEventQueueItem(ReplicationEventType.PROPERTY_CHANGE, operationContext, false,
                isFile);
    }

    /**
     * Both the repo key and the path come from context().repoPath, which the constructor does not
     * check for null; the queues class screens for a null repoPath before it queues an item.
     */
    public String getRepoKey() {
        return context().repoPath.getRepoKey();
    }

    @Override
    public String getPath() {
        return context().repoPath.getPath();
    }

    @Override
    public ReplicationEventType getEventType() {
        return type;
    }

    /**
     * A null argument is stored as false, so getIsFile never returns null.
     */
    public void setIsFile(Boolean isFile) {
        this.isFile = isFile == null ? false : isFile;
    }

    /**
     * Builds a new item instead of changing this one, carrying over the type, context and checked
     * flag; only the file flag differs.
     */
    @Override
    public ReplicationEventQueueItem withIsFile(Boolean isFile) {
        return new PushReplicationEventQueueItem(type, operationContext,
                checkedForReplication, isFile);
    }

    @JsonIgnore
    public PushOperationContext context() {
        return operationContext;
    }

    public boolean checkedForReplication() {
        return checkedForReplication;
    }

    /**
     * The checked flag is mutable and, unlike the other fields, plays no part in equals or
     * hashCode, so flipping it does not change the item's place in a hash-based collection.
     */
    public void setCheckedForReplication(boolean checked) {
        this.checkedForReplication = checked;
    }

    private PushReplicationEventQueueItem(ReplicationEventType type, PushOperationContext operationContext,
            boolean checkedForReplication, boolean isFile) {
        if (type == null) {
            throw new IllegalArgumentException("An event queue item cannot be constructed with a null type.");
        }
        if (operationContext == null) {
            throw new IllegalArgumentException(
                    "An event queue item cannot be constructed with a null operation context.");
        }
        this.type = type;
        this.operationContext = operationContext;
        this.isFile = isFile;
        this.checkedForReplication = checkedForReplication;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PushReplicationEventQueueItem)) return false;

        PushReplicationEventQueueItem that = (PushReplicationEventQueueItem) o;
        if (this.isFile != that.isFile) {
            return false;
        }

        return type == that.type &&
                Objects.equals(operationContext, that.operationContext);
    }

    @Override
    public Boolean getIsFile() {
        return isFile;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, operationContext, isFile);
    }

    @Override
    public String toString() {
        return "LocalReplicationEventQueueItem{" + "type=" + type
                + ", operationContext=" + operationContext
                + ", checkedForReplication=" + checkedForReplication
                + '}';
    }
}
