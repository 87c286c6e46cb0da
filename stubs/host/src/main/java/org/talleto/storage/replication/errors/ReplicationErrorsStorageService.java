// Stand-in for the server core: the table of replication errors.
package org.talleto.storage.replication.errors;

import java.util.List;

import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

public interface ReplicationErrorsStorageService {

    void add(ReplicationErrorInfo error);

    void update(ReplicationErrorInfo error);

    ReplicationErrorInfo getError(ReplicationEventType taskType, RepoPath taskPath, String replicationKey);

    List<ReplicationErrorInfo> getErrors();

    List<ReplicationErrorInfo> getErrorsByReplicationKey(String replicationKey);

    /**
     * Whether there was such an error.
     */
    boolean delete(ReplicationEventType taskType, RepoPath taskPath, String replicationKey);

    /**
     * The number of errors deleted (also below).
     */
    int deleteAllByKey(String replicationKey);

    int deleteAllByKeyAndType(String replicationKey, ReplicationEventType taskType);
}
