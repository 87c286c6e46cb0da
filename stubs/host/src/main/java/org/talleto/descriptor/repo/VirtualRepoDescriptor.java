// Stand-in for the server core: the configuration of a virtual repository (its members, default deployment
// repository and external dependencies).
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

public class VirtualRepoDescriptor extends RepoBaseDescriptor {

    private List<RepoDescriptor> repositories = new ArrayList<>();
    private LocalRepoDescriptor defaultDeploymentRepo;
    private ExternalDependenciesConfig externalDependencies;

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

    private VirtualCacheConfig virtualCacheConfig = new VirtualCacheConfig();

    public VirtualCacheConfig getVirtualCacheConfig() {
        return virtualCacheConfig;
    }

    public void setVirtualCacheConfig(VirtualCacheConfig virtualCacheConfig) {
        this.virtualCacheConfig = virtualCacheConfig;
    }

    @Override
    public boolean isReal() {
        return false;
    }

    @Override
    public boolean isCache() {
        return false;
    }

    private String debianDefaultArchitectures;
    private List<String> debianOptionalIndexCompressionFormats = new ArrayList<>();

    /**
     * The architectures (comma-separated) the Debian virtual's merged index lists even where no member has
     * packages of them.
     */
    public String getDebianDefaultArchitectures() {
        return debianDefaultArchitectures;
    }

    public void setDebianDefaultArchitectures(String debianDefaultArchitectures) {
        this.debianDefaultArchitectures = debianDefaultArchitectures;
    }

    public List<String> getDebianOptionalIndexCompressionFormats() {
        return debianOptionalIndexCompressionFormats;
    }

    public void setDebianOptionalIndexCompressionFormats(List<String> debianOptionalIndexCompressionFormats) {
        this.debianOptionalIndexCompressionFormats = debianOptionalIndexCompressionFormats;
    }

    private String keyPair;

    /**
     * The name of the signing key pair of the key store that signs the jars served through this repository.
     */
    public String getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(String keyPair) {
        this.keyPair = keyPair;
    }

    public void removeKeyPair() {
        keyPair = null;
    }

    private boolean enableNuGetSupport;

    /**
     * Whether the virtual answers NuGet clients, unifying the packages of its NuGet members.
     */
    public boolean isEnableNuGetSupport() {
        return enableNuGetSupport;
    }

    public void setEnableNuGetSupport(boolean enableNuGetSupport) {
        this.enableNuGetSupport = enableNuGetSupport;
    }
}
