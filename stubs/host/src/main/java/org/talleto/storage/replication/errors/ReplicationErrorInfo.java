// Stand-in for the server core: a stored replication error (the failed event, its target key, the message, counts).
package org.talleto.storage.replication.errors;

import lombok.Builder;
import lombok.Value;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

@Value
@Builder
public class ReplicationErrorInfo {
    long taskTime;
    ReplicationEventType taskType;
    RepoPath taskPath;
    String replicationKey;
    String errorMessage;
    long firstErrorTime;
    long lastErrorTime;
    int errorCount;
}
