/*
 * Holds an immutable path, timestamp and replication event type; Lombok @Value generates the
 * constructor, getters, equals and hashCode.
 */
package org.talleto.addon.replication.core;

import lombok.Value;

import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

@Value
public class StatsEventInfo {
    private final RepoPath repoPath;
    private final long timestamp;
    private final ReplicationEventType eventType;
}
