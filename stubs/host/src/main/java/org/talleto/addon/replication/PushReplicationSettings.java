// Stand-in for the server core: the settings of a push replication run, taken from its replication descriptor.
package org.talleto.addon.replication;

import java.util.Objects;

import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;

public class PushReplicationSettings extends ReplicationBaseSettings {

    private final String username;
    private final String password;
    private final ProxyDescriptor proxyDescriptor;
    /**
     * How long (ms) the newest events of the event log are left for the next run; negative for the default.
     */
    public long eventLogUnstableDurationMillis = -1;

    public PushReplicationSettings(LocalReplicationDescriptor descriptor) {
        super(descriptor.getRepoPath(), descriptor.getUrl(), descriptor.isSyncDeletes(),
                descriptor.isSyncProperties(), descriptor.isSyncStatistics(),
                descriptor.isCheckBinaryExistenceInFilestore(), descriptor.getSocketTimeoutMillis(),
                descriptor.getReplicationKey());
        this.username = descriptor.getUsername();
        this.password = descriptor.getPassword();
        this.proxyDescriptor = descriptor.getProxy();
    }

    public PushReplicationSettings(org.talleto.repo.RepoPath repoPath, String url, ProxyDescriptor proxyDescriptor,
            int socketTimeoutMillis, String username, String password, boolean deleteExisting,
            boolean includeProperties, boolean includeStatistics, boolean checkBinaryExistenceInFilestore,
            String replicationKey) {
        super(repoPath, url, deleteExisting, includeProperties, includeStatistics, checkBinaryExistenceInFilestore,
                socketTimeoutMillis, replicationKey);
        this.username = username;
        this.password = password;
        this.proxyDescriptor = proxyDescriptor;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public ProxyDescriptor getProxyDescriptor() {
        return proxyDescriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PushReplicationSettings)) {
            return false;
        }
        PushReplicationSettings that = (PushReplicationSettings) o;
        return Objects.equals(getRepoPath(), that.getRepoPath()) && Objects.equals(getUrl(), that.getUrl())
                && Objects.equals(username, that.username) && Objects.equals(password, that.password)
                && isDeleteExisting() == that.isDeleteExisting() && isIncludeProperties() == that.isIncludeProperties()
                && isIncludeStatistics() == that.isIncludeStatistics()
                && getSocketTimeoutMillis() == that.getSocketTimeoutMillis();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRepoPath(), getUrl(), username);
    }
}
