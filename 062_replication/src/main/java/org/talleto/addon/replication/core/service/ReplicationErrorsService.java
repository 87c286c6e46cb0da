package org.talleto.addon.replication.core.service;

import java.util.List;

import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;
import org.talleto.storage.replication.errors.ReplicationErrorInfo;

public interface ReplicationErrorsService {

    /**
     * @param statusCode        the http return status indicating this error
     * @param operationContext  the operation context to use
     * @param replicationKey    the replication key (path@name)
     * @param pushReplicationStrategy the strategy of this replication operation
     */
    void handleError(int statusCode, PushOperationContext operationContext, String replicationKey,
            PushReplicationStrategy pushReplicationStrategy);

    /**
     * @param ise               the exception indicating this error
     * @param operationContext  the operation context
     * @param replicationKey    the replication key (path@name)
     * @param pushReplicationStrategy the strategy of this replication operation
     */
    void handleError(Exception ise, PushOperationContext operationContext, String replicationKey,
            PushReplicationStrategy pushReplicationStrategy);

    /**
     * Deal handling of the dependent error. This is the error that occurred as a result of preceding error,
     * such as in example below, the delete of a folder failed as a result of preceding failure of deletion of
     * one of its children:
     * - A.txt delete failed, A.txt added to errors.
     * - 'dir' delete failed because of dependent error for A.txt
     *     'dir' added to errors as dependent on A.txt
     *
     * @param primaryError   the preceding delete event that caused this error
     * @param dependentError the delete event for which the error occurred
     * @param replicationKey the replication key (path@name)
     * @param pushReplicationStrategy the strategy of this replication operation
     */
    void handleDependencyOfError(ReplicationTaskInfo primaryError, ReplicationTaskInfo dependentError, String replicationKey,
            PushReplicationStrategy pushReplicationStrategy);

    /**
     * @param type           the event type
     * @param eventPath      event repo path
     * @param replicationKey this continuously replication key (path@name)
     * @return true if deleted something
     */
    boolean delete(ReplicationEventType type, RepoPath eventPath, String replicationKey);

    /**
     * @param replicationKey this continuously replication key (path@name)
     * @return the numbers of rows deleted
     */
    int deleteAllByKey(String replicationKey);

    /**
     * @param replicationKey this continuously replication key (path@name)
     * @param taskType       the event type of the replication
     * @return the numbers of rows deleted
     */
    int deleteAllByKeyAndType(String replicationKey, ReplicationEventType taskType);

    /**
     * @return list of all the errors in the db
     */
    List<ReplicationErrorInfo> getErrors();

    /**
     * @param replicationKey this continuously replication key (path@name)
     * @return list of all the errors in the db for a specific replication key
     */
    List<ReplicationErrorInfo> getErrorsByReplicationKey(String replicationKey);

}
