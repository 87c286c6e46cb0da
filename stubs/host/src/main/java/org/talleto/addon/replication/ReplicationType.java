// Stand-in for the server core: the kinds of replication job.
package org.talleto.addon.replication;

public enum ReplicationType {
    PUSH, PULL
}
