// Stand-in for the server core: the kinds of event-log cursor.
package org.talleto.storage.db.event.entity;

public enum NodeEventCursorType {
    INCREMENTAL_REPLICATION_START, INCREMENTAL_REPLICATION_PROGRESS, INCREMENTAL_REPLICATION_STATS_PROGRESS
}
