// Stand-in for the server core: a replication event (its type, path, and whether it is of a file).
package org.talleto.addon.replication.event;

public interface ReplicationEventQueueItem {

    ReplicationEventType getEventType();

    String getPath();

    Boolean getIsFile();

    /**
     * The same event with another is-file flag.
     */
    ReplicationEventQueueItem withIsFile(Boolean isFile);
}
