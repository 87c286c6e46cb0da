/*
 * Carries the state of one push replication operation for a single path: the task info, the target
 * path, the set of originated headers, the chosen push strategy and a status object. Each context
 * creates its own status object, and the status starts as not completed. Equality, hashing and the
 * string form depend only on the path and the originated headers.
 */
package org.talleto.addon.replication.core.push;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.repo.RepoPath;

public class PushOperationContext implements Serializable {
    private ReplicationTaskInfo replicationTaskInfo;
    private ReplicationOperationStatus operationStatus;
    /**
     * equals and hashCode read this public field, so reassigning it after the context is stored in
     * a hashed collection changes its hash and can leave it unfindable there.
     */
    public RepoPath repoPath;
    public Set<String> originatedHeaders;
    public PushReplicationStrategy replicationStrategy;

    public PushOperationContext(ReplicationTaskInfo replicationTaskInfo, RepoPath repoPath,
            Set<String> originatedHeaders, PushReplicationStrategy replicationStrategy) {
        this.replicationTaskInfo = replicationTaskInfo;
        this.repoPath = repoPath;
        this.originatedHeaders = originatedHeaders;
        this.replicationStrategy = replicationStrategy;
        // A new status is created here rather than passed in, so contexts never share a status
        // object.
        this.operationStatus = new ReplicationOperationStatus();
    }

    public PushOperationContext(ReplicationTaskInfo replicationTaskInfo, RepoPath repoPath,
            PushReplicationStrategy replicationStrategy) {
        // originatedHeaders stays null here; Objects.equals and Objects.hash accept null, so two
        // such contexts for the same path compare equal.
        this(replicationTaskInfo, repoPath, null, replicationStrategy);
    }

    public ReplicationTaskInfo getReplicationTaskInfo() {
        return replicationTaskInfo;
    }

    /**
     * Returns the target path given at construction, held in the public repoPath field.
     */
    public RepoPath getRepoPath() {
        return repoPath;
    }

    public ReplicationOperationStatus getOperationStatus() {
        return operationStatus;
    }

    /**
     * Task info, strategy and status are ignored, so contexts that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PushOperationContext)) return false;
        PushOperationContext that = (PushOperationContext) o;
        return Objects.equals(repoPath, that.repoPath) &&
                Objects.equals(originatedHeaders, that.originatedHeaders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoPath, originatedHeaders);
    }

    @Override
    public String toString() {
        return "LocalOperationContext{" +
                "repoPath=" + repoPath +
                ", originatedHeaders=" + originatedHeaders +
                '}';
    }
}
