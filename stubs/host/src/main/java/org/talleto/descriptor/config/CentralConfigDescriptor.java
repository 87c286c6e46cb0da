// Stand-in for the server core: the central configuration, read-only.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public interface CentralConfigDescriptor {

    String getUrlBase();

    XrayDescriptor getXrayConfig();

    org.talleto.descriptor.security.SecurityDescriptor getSecurity();

    ProxyDescriptor getDefaultProxy();

    org.talleto.descriptor.distribution.ReleaseBundlesConfig getReleaseBundlesConfig();

    /**
     * The proxies of the configuration (the stand-in has the default one only).
     */
    default java.util.List<ProxyDescriptor> getProxies() {
        return getDefaultProxy() == null ? new java.util.ArrayList<>()
                : new java.util.ArrayList<>(java.util.Collections.singletonList(getDefaultProxy()));
    }

    org.talleto.descriptor.external.ExternalProvidersDescriptor getExternalProvidersDescriptor();

    /**
     * The global property sets: the built-in "artifactory" set (its "licenses" property).
     */
    default java.util.List<org.talleto.descriptor.property.PropertySet> getPropertySets() {
        return new java.util.ArrayList<>(java.util.Collections.singletonList(new org.talleto.descriptor.property.PropertySet(
                "artifactory", new org.talleto.descriptor.property.Property("licenses"))));
    }

    /**
     * The local repositories (no caches) by key, as the repository service holds them.
     */
    default java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> getLocalRepositoriesMap() {
        java.util.Map<String, org.talleto.descriptor.repo.LocalRepoDescriptor> locals = new java.util.LinkedHashMap<>();
        for (org.talleto.descriptor.repo.RepoDescriptor repo : org.talleto.api.context.ContextHelper.get()
                .getRepositoryService().getAllRepoDescriptors()) {
            if (repo instanceof org.talleto.descriptor.repo.LocalRepoDescriptor
                    && !((org.talleto.descriptor.repo.LocalRepoDescriptor) repo).isCache()) {
                locals.put(repo.getKey(), (org.talleto.descriptor.repo.LocalRepoDescriptor) repo);
            }
        }
        return locals;
    }

    /**
     * The remote repositories by key, as the repository service holds them.
     */
    default java.util.Map<String, org.talleto.descriptor.repo.RemoteRepoDescriptor> getRemoteRepositoriesMap() {
        java.util.Map<String, org.talleto.descriptor.repo.RemoteRepoDescriptor> remotes = new java.util.LinkedHashMap<>();
        for (org.talleto.descriptor.repo.RemoteRepoDescriptor repo : org.talleto.api.context.ContextHelper.get()
                .getRepositoryService().getRemoteRepoDescriptors()) {
            remotes.put(repo.getKey(), repo);
        }
        return remotes;
    }

    /**
     * The proxy of that key; the stand-in knows only the default proxy, under the key "default".
     */
    default ProxyDescriptor getProxy(String key) {
        return "default".equals(key) ? getDefaultProxy() : null;
    }

    /**
     * The virtual repositories by key, as the repository service holds them.
     */
    default java.util.Map<String, org.talleto.descriptor.repo.VirtualRepoDescriptor> getVirtualRepositoriesMap() {
        java.util.Map<String, org.talleto.descriptor.repo.VirtualRepoDescriptor> virtuals = new java.util.LinkedHashMap<>();
        for (org.talleto.descriptor.repo.RepoDescriptor repo : org.talleto.api.context.ContextHelper.get()
                .getRepositoryService().getAllRepoDescriptors()) {
            if (repo instanceof org.talleto.descriptor.repo.VirtualRepoDescriptor) {
                virtuals.put(repo.getKey(), (org.talleto.descriptor.repo.VirtualRepoDescriptor) repo);
            }
        }
        return virtuals;
    }

    /**
     * The push replications (local repositories to target URLs).
     */
    java.util.List<org.talleto.descriptor.replication.LocalReplicationDescriptor> getLocalReplications();

    /**
     * The pull replications (remote repositories into their caches).
     */
    java.util.List<org.talleto.descriptor.replication.RemoteReplicationDescriptor> getRemoteReplications();

    /**
     * The global switch that blocks push or pull replications.
     */
    org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor getReplicationsConfig();

    /**
     * The first push replication of each repository, by repository key.
     */
    default java.util.Map<String, org.talleto.descriptor.replication.LocalReplicationDescriptor> getLocalReplicationsMap() {
        java.util.Map<String, org.talleto.descriptor.replication.LocalReplicationDescriptor> map = new java.util.LinkedHashMap<>();
        getLocalReplications().forEach(replication -> map.putIfAbsent(replication.getRepoKey(), replication));
        return map;
    }

    /**
     * As {@link #getLocalReplicationsMap()}: one push replication a repository.
     */
    default java.util.Map<String, org.talleto.descriptor.replication.LocalReplicationDescriptor> getSingleReplicationPerRepoMap() {
        return getLocalReplicationsMap();
    }

    /**
     * The push replications of a repository, by target URL.
     */
    default java.util.Map<String, org.talleto.descriptor.replication.LocalReplicationDescriptor> getLocalReplicationsPerRepoMap(
            String repoKey) {
        java.util.Map<String, org.talleto.descriptor.replication.LocalReplicationDescriptor> map = new java.util.LinkedHashMap<>();
        getLocalReplications().stream().filter(replication -> repoKey.equals(replication.getRepoKey()))
                .forEach(replication -> map.put(replication.getUrl(), replication));
        return map;
    }

    /**
     * The pull replication of a remote repository by the remote's URL (empty when it has none).
     */
    default java.util.Map<String, org.talleto.descriptor.replication.RemoteReplicationDescriptor> getRemoteReplicationsPerRepoMap(
            String repoKey) {
        java.util.Map<String, org.talleto.descriptor.replication.RemoteReplicationDescriptor> map = new java.util.LinkedHashMap<>();
        org.talleto.descriptor.replication.RemoteReplicationDescriptor replication = getRemoteReplication(repoKey);
        org.talleto.descriptor.repo.RemoteRepoDescriptor remote = getRemoteRepositoriesMap().get(repoKey);
        if (replication != null && remote != null) {
            map.put(remote.getUrl(), replication);
        }
        return map;
    }

    /**
     * The first push replication of a repository, or null.
     */
    default org.talleto.descriptor.replication.LocalReplicationDescriptor getLocalReplication(String repoKey) {
        return getLocalReplicationsMap().get(repoKey);
    }

    /**
     * The first enabled push replication of a repository, or null.
     */
    default org.talleto.descriptor.replication.LocalReplicationDescriptor getEnabledLocalReplication(String repoKey) {
        return getLocalReplications().stream()
                .filter(replication -> repoKey.equals(replication.getRepoKey()) && replication.isEnabled())
                .findFirst().orElse(null);
    }

    default int getTotalNumOfActiveLocalReplication(String repoKey) {
        return (int) getLocalReplications().stream()
                .filter(replication -> repoKey.equals(replication.getRepoKey()) && replication.isEnabled()).count();
    }

    /**
     * The part of the replication property keys that tells a repository's push targets apart ("_" and the target URL
     * without its scheme, '/' and ':' as '_'); none when the repository has one target.
     */
    default java.util.List<String> getLocalReplicationsUniqueKeyForProperty(String repoKey) {
        java.util.Collection<org.talleto.descriptor.replication.LocalReplicationDescriptor> replications =
                getLocalReplicationsPerRepoMap(repoKey).values();
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (org.talleto.descriptor.replication.LocalReplicationDescriptor replication : replications) {
            keys.add(replications.size() > 1
                    ? replication.getUrl().replaceAll("^(http|https)://", "_").replaceAll("[/:]", "_") : "");
        }
        return keys;
    }

    /**
     * The replication keys of a repository's push replications.
     */
    default java.util.Set<String> getReplicationKeysByRepoKey(String repoKey) {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        getLocalReplications().stream().filter(replication -> repoKey.equals(replication.getRepoKey()))
                .forEach(replication -> keys.add(replication.getReplicationKey()));
        return keys;
    }

    /**
     * The pull replication of a remote repository, or null.
     */
    default org.talleto.descriptor.replication.RemoteReplicationDescriptor getRemoteReplication(String repoKey) {
        return getRemoteReplications().stream().filter(replication -> repoKey.equals(replication.getRepoKey()))
                .findFirst().orElse(null);
    }

}
