// Stand-in for the server core: the configuration of a virtual repository (its members and default deployment repository).
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

public class VirtualRepoDescriptor extends RepoBaseDescriptor {

    private List<RepoDescriptor> repositories = new ArrayList<>();
    private LocalRepoDescriptor defaultDeploymentRepo;
    private ExternalDependenciesConfig externalDependencies = new ExternalDependenciesConfig();
    private VirtualCacheConfig virtualCacheConfig = new VirtualCacheConfig();

    @Override
    public boolean isReal() {
        return false;
    }

    /**
     * The members, in resolution order.
     */
    public List<RepoDescriptor> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<RepoDescriptor> repositories) {
        this.repositories = repositories;
    }

    public LocalRepoDescriptor getDefaultDeploymentRepo() {
        return defaultDeploymentRepo;
    }

    public void setDefaultDeploymentRepo(LocalRepoDescriptor defaultDeploymentRepo) {
        this.defaultDeploymentRepo = defaultDeploymentRepo;
    }

    public ExternalDependenciesConfig getExternalDependencies() {
        return externalDependencies;
    }

    public void setExternalDependencies(ExternalDependenciesConfig externalDependencies) {
        this.externalDependencies = externalDependencies;
    }

    public VirtualCacheConfig getVirtualCacheConfig() {
        return virtualCacheConfig;
    }

    public void setVirtualCacheConfig(VirtualCacheConfig virtualCacheConfig) {
        this.virtualCacheConfig = virtualCacheConfig;
    }
}
