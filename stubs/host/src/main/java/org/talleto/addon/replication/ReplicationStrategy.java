// Stand-in for the server core: how a replication job ran.
package org.talleto.addon.replication;

public enum ReplicationStrategy {
    FULL, INCREMENTAL, EVENT_BASED
}
