// Stand-in for the server core: the central configuration, read-only.
package org.talleto.descriptor.config;

import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

public interface CentralConfigDescriptor {

    String getUrlBase();

    XrayDescriptor getXrayConfig();

    org.talleto.descriptor.security.SecurityDescriptor getSecurity();

    ProxyDescriptor getDefaultProxy();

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
}
