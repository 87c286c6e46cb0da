// Stand-in for the server core: a replication of the central configuration (its repository, path, schedule, options).
package org.talleto.descriptor.replication;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public abstract class ReplicationBaseDescriptor implements java.io.Serializable {

    private boolean enabled;
    private String cronExp;
    private boolean syncDeletes;
    private boolean syncProperties;
    private String pathPrefix;
    private String repoKey;
    private String replicationKey;
    private boolean checkBinaryExistenceInFilestore;
    private boolean enableEventReplication;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCronExp() {
        return cronExp;
    }

    public void setCronExp(String cronExp) {
        this.cronExp = cronExp;
    }

    public boolean isSyncDeletes() {
        return syncDeletes;
    }

    public void setSyncDeletes(boolean syncDeletes) {
        this.syncDeletes = syncDeletes;
    }

    public boolean isSyncProperties() {
        return syncProperties;
    }

    public void setSyncProperties(boolean syncProperties) {
        this.syncProperties = syncProperties;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public String getReplicationKey() {
        return replicationKey;
    }

    public void setReplicationKey(String replicationKey) {
        this.replicationKey = replicationKey;
    }

    public boolean isCheckBinaryExistenceInFilestore() {
        return checkBinaryExistenceInFilestore;
    }

    public void setCheckBinaryExistenceInFilestore(boolean checkBinaryExistenceInFilestore) {
        this.checkBinaryExistenceInFilestore = checkBinaryExistenceInFilestore;
    }

    public boolean isEnableEventReplication() {
        return enableEventReplication;
    }

    public void setEnableEventReplication(boolean enableEventReplication) {
        this.enableEventReplication = enableEventReplication;
    }

    /**
     * The replicated root: the repository and the path prefix.
     */
    public RepoPath getRepoPath() {
        return RepoPathFactory.create(repoKey, pathPrefix == null ? "" : pathPrefix);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationBaseDescriptor that = (ReplicationBaseDescriptor) o;
        return java.util.Objects.equals(repoKey, that.repoKey)
                && java.util.Objects.equals(replicationKey, that.replicationKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(repoKey, replicationKey);
    }
}
