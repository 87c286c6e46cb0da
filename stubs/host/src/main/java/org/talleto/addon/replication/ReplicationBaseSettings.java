// Stand-in for the server core: the settings of one replication run (root path, target URL, options, job id).
package org.talleto.addon.replication;

import org.talleto.repo.RepoPath;

public abstract class ReplicationBaseSettings {

    private RepoPath repoPath;
    private final String url;
    private final boolean deleteExisting;
    private final boolean includeProperties;
    private final boolean includeStatistics;
    private final boolean checkBinaryExistenceInFilestore;
    private final int socketTimeoutMillis;
    private final String replicationKey;
    private ReplicationStrategy replicationStrategy;
    private long replicationJobID;

    protected ReplicationBaseSettings(RepoPath repoPath, String url, boolean deleteExisting,
            boolean includeProperties, boolean includeStatistics, boolean checkBinaryExistenceInFilestore,
            int socketTimeoutMillis, String replicationKey) {
        this.repoPath = repoPath;
        this.url = url;
        this.deleteExisting = deleteExisting;
        this.includeProperties = includeProperties;
        this.includeStatistics = includeStatistics;
        this.checkBinaryExistenceInFilestore = checkBinaryExistenceInFilestore;
        this.socketTimeoutMillis = socketTimeoutMillis;
        this.replicationKey = replicationKey;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDeleteExisting() {
        return deleteExisting;
    }

    public boolean isIncludeProperties() {
        return includeProperties;
    }

    public boolean isIncludeStatistics() {
        return includeStatistics;
    }

    public boolean isCheckBinaryExistenceInFilestore() {
        return checkBinaryExistenceInFilestore;
    }

    public int getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }

    public String getReplicationKey() {
        return replicationKey;
    }

    public ReplicationStrategy getReplicationStrategy() {
        return replicationStrategy;
    }

    public void setReplicationStrategy(ReplicationStrategy replicationStrategy) {
        this.replicationStrategy = replicationStrategy;
    }

    public long getReplicationJobID() {
        return replicationJobID;
    }

    public void setReplicationJobID(long replicationJobID) {
        this.replicationJobID = replicationJobID;
    }
}
