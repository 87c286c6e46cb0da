// Stand-in for the server core: the central configuration, as it is built and changed.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public class MutableCentralConfigDescriptor implements CentralConfigDescriptor {

    private String urlBase;
    private XrayDescriptor xrayConfig;
    private org.talleto.descriptor.distribution.ReleaseBundlesConfig releaseBundlesConfig =
            new org.talleto.descriptor.distribution.ReleaseBundlesConfig();
    private ProxyDescriptor defaultProxy;
    private org.talleto.descriptor.external.ExternalProvidersDescriptor externalProvidersDescriptor;
    /**
     * The local repositories of an edited configuration; null for those the repository service holds.
     */
    private java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> localRepositoriesMap;
    /**
     * The remote repositories of an edited configuration; null for those the repository service holds.
     */
    private java.util.Map<String, org.talleto.descriptor.repo.RemoteRepoDescriptor> remoteRepositoriesMap;
    /**
     * The virtual repositories of an edited configuration; null for those the repository service holds.
     */
    private java.util.Map<String, org.talleto.descriptor.repo.VirtualRepoDescriptor> virtualRepositoriesMap;
    private org.talleto.descriptor.security.SecurityDescriptor security =
            new org.talleto.descriptor.security.SecurityDescriptor();

    @Override
    public java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> getLocalRepositoriesMap() {
        return localRepositoriesMap != null ? localRepositoriesMap
                : CentralConfigDescriptor.super.getLocalRepositoriesMap();
    }

    public void setLocalRepositoriesMap(
            java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> localRepositoriesMap) {
        this.localRepositoriesMap = localRepositoriesMap;
    }

    @Override
    public java.util.Map<String, org.talleto.descriptor.repo.RemoteRepoDescriptor> getRemoteRepositoriesMap() {
        return remoteRepositoriesMap != null ? remoteRepositoriesMap
                : CentralConfigDescriptor.super.getRemoteRepositoriesMap();
    }

    public void setRemoteRepositoriesMap(
            java.util.Map<String, org.talleto.descriptor.repo.RemoteRepoDescriptor> remoteRepositoriesMap) {
        this.remoteRepositoriesMap = remoteRepositoriesMap;
    }

    @Override
    public java.util.Map<String, org.talleto.descriptor.repo.VirtualRepoDescriptor> getVirtualRepositoriesMap() {
        return virtualRepositoriesMap != null ? virtualRepositoriesMap
                : CentralConfigDescriptor.super.getVirtualRepositoriesMap();
    }

    public void setVirtualRepositoriesMap(
            java.util.Map<String, org.talleto.descriptor.repo.VirtualRepoDescriptor> virtualRepositoriesMap) {
        this.virtualRepositoriesMap = virtualRepositoriesMap;
    }

    @Override
    public org.talleto.descriptor.security.SecurityDescriptor getSecurity() {
        return security;
    }

    public void setSecurity(org.talleto.descriptor.security.SecurityDescriptor security) {
        this.security = security;
    }

    @Override
    public String getUrlBase() {
        return urlBase;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    @Override
    public org.talleto.descriptor.distribution.ReleaseBundlesConfig getReleaseBundlesConfig() {
        return releaseBundlesConfig;
    }

    public void setReleaseBundlesConfig(org.talleto.descriptor.distribution.ReleaseBundlesConfig releaseBundlesConfig) {
        this.releaseBundlesConfig = releaseBundlesConfig;
    }

    @Override
    public XrayDescriptor getXrayConfig() {
        return xrayConfig;
    }

    public void setXrayConfig(XrayDescriptor xrayConfig) {
        this.xrayConfig = xrayConfig;
    }

    @Override
    public ProxyDescriptor getDefaultProxy() {
        return defaultProxy;
    }

    public void setDefaultProxy(ProxyDescriptor defaultProxy) {
        this.defaultProxy = defaultProxy;
    }

    @Override
    public org.talleto.descriptor.external.ExternalProvidersDescriptor getExternalProvidersDescriptor() {
        return externalProvidersDescriptor;
    }

    public void setExternalProvidersDescriptor(
            org.talleto.descriptor.external.ExternalProvidersDescriptor externalProvidersDescriptor) {
        this.externalProvidersDescriptor = externalProvidersDescriptor;
    }

    private java.util.List<org.talleto.descriptor.replication.LocalReplicationDescriptor> localReplications =
            new java.util.ArrayList<>();
    private java.util.List<org.talleto.descriptor.replication.RemoteReplicationDescriptor> remoteReplications =
            new java.util.ArrayList<>();
    private org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor replicationsConfig =
            new org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor();

    @Override
    public java.util.List<org.talleto.descriptor.replication.LocalReplicationDescriptor> getLocalReplications() {
        return localReplications;
    }

    public void setLocalReplications(
            java.util.List<org.talleto.descriptor.replication.LocalReplicationDescriptor> localReplications) {
        this.localReplications = localReplications;
    }

    public void addLocalReplication(org.talleto.descriptor.replication.LocalReplicationDescriptor replication) {
        localReplications.add(replication);
    }

    public void removeLocalReplication(org.talleto.descriptor.replication.LocalReplicationDescriptor replication) {
        localReplications.remove(replication);
    }

    @Override
    public java.util.List<org.talleto.descriptor.replication.RemoteReplicationDescriptor> getRemoteReplications() {
        return remoteReplications;
    }

    public void setRemoteReplications(
            java.util.List<org.talleto.descriptor.replication.RemoteReplicationDescriptor> remoteReplications) {
        this.remoteReplications = remoteReplications;
    }

    @Override
    public org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor getReplicationsConfig() {
        return replicationsConfig;
    }

    public void setReplicationsConfig(
            org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor replicationsConfig) {
        this.replicationsConfig = replicationsConfig;
    }

    /**
     * The proxies the configuration knows: the default one, if any.
     */
    public java.util.List<ProxyDescriptor> getProxies() {
        return defaultProxy == null ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(java.util.Collections.singletonList(defaultProxy));
    }

    private java.util.Map<String, org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor>
            releaseBundlesRepositoriesMap = new java.util.LinkedHashMap<>();
    private java.util.List<org.talleto.descriptor.property.PropertySet> propertySets = new java.util.ArrayList<>();

    /**
     * Takes the repositories the repository service holds as the ones this configuration edits.
     */
    private void editRepositories() {
        if (localRepositoriesMap == null) {
            localRepositoriesMap = new java.util.LinkedHashMap<>(getLocalRepositoriesMap());
        }
        if (remoteRepositoriesMap == null) {
            remoteRepositoriesMap = new java.util.LinkedHashMap<>(getRemoteRepositoriesMap());
        }
        if (virtualRepositoriesMap == null) {
            virtualRepositoriesMap = new java.util.LinkedHashMap<>(getVirtualRepositoriesMap());
        }
    }

    /**
     * Lets the repository maps follow the repository service again (after a save, or for a new edit).
     */
    public void followRepositoryService() {
        localRepositoriesMap = null;
        remoteRepositoriesMap = null;
        virtualRepositoriesMap = null;
    }

    public boolean isRepositoryExists(String key) {
        return getLocalRepositoriesMap().containsKey(key) || getRemoteRepositoriesMap().containsKey(key)
                || getVirtualRepositoriesMap().containsKey(key) || releaseBundlesRepositoriesMap.containsKey(key);
    }

    /**
     * Takes the repository of the key out of this configuration; null when it has none.
     */
    public org.talleto.descriptor.repo.RepoDescriptor removeRepository(String key) {
        editRepositories();
        org.talleto.descriptor.repo.RepoDescriptor removed = localRepositoriesMap.remove(key);
        if (removed == null) {
            removed = remoteRepositoriesMap.remove(key);
        }
        if (removed == null) {
            removed = virtualRepositoriesMap.remove(key);
        }
        if (removed == null) {
            removed = releaseBundlesRepositoriesMap.remove(key);
        }
        return removed;
    }

    public void addLocalRepository(org.talleto.descriptor.repo.LocalRepoDescriptor repo) {
        editRepositories();
        localRepositoriesMap.put(repo.getKey(), repo);
    }

    public void addRemoteRepository(org.talleto.descriptor.repo.RemoteRepoDescriptor repo) {
        editRepositories();
        remoteRepositoriesMap.put(repo.getKey(), repo);
    }

    public void addVirtualRepository(org.talleto.descriptor.repo.VirtualRepoDescriptor repo) {
        editRepositories();
        virtualRepositoriesMap.put(repo.getKey(), repo);
    }

    public java.util.Map<String, org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor>
            getReleaseBundlesRepositoriesMap() {
        return releaseBundlesRepositoriesMap;
    }

    public void addReleaseBundlesRepository(
            org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor repo) {
        releaseBundlesRepositoriesMap.put(repo.getKey(), repo);
    }

    public java.util.List<org.talleto.descriptor.property.PropertySet> getPropertySets() {
        return propertySets;
    }

    /**
     * Adds the repository to the backups that back up all repositories (the stand-in has no backups).
     */
    public void conditionallyAddToBackups(org.talleto.descriptor.repo.RepoDescriptor repo) {
    }
}
