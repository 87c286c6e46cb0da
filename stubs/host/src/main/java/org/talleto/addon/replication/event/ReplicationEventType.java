// Stand-in for the server core: the kinds of replication event.
package org.talleto.addon.replication.event;

public enum ReplicationEventType {
    DEPLOY, MKDIR, DELETE, PROPERTY_CHANGE, STATS_CHANGE, EMPTY
}
