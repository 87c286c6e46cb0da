/*
 * Kinds of repository change that a queued replication event can represent.
 */
package org.talleto.addon.replication.core;

public enum EventType {
    MKDIR, DEPLOY, DELETE, PROPERTY_CHANGE, STATS_CHANGE
}
