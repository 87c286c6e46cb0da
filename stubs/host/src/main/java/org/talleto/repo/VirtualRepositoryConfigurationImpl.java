// Stand-in for the server core: a virtual repository's configuration as the REST API reads and writes it (JSON).
package org.talleto.repo;

import java.util.List;

import org.talleto.descriptor.repo.RepoType;

public class VirtualRepositoryConfigurationImpl extends RepositoryConfigurationBase {

    @IncludeTypeSpecific
    private List<String> repositories = new java.util.ArrayList<>();
    @IncludeTypeSpecific
    private String defaultDeploymentRepo;
    @IncludeTypeSpecific
    private boolean artifactoryRequestsCanRetrieveRemoteArtifacts;
    @IncludeTypeSpecific(packageType = RepoType.Debian)
    private List<String> debianDefaultArchitectures;

    public VirtualRepositoryConfigurationImpl() {
        super("virtual");
    }

    public VirtualRepositoryConfigurationImpl(org.talleto.descriptor.repo.VirtualRepoDescriptor descriptor) {
        super(descriptor, "virtual");
        descriptor.getRepositories().forEach(repo -> repositories.add(repo.getKey()));
        defaultDeploymentRepo = descriptor.getDefaultDeploymentRepo() == null ? null
                : descriptor.getDefaultDeploymentRepo().getKey();
        debianDefaultArchitectures = descriptor.getDebianDefaultArchitectures() == null ? null
                : java.util.Arrays.asList(descriptor.getDebianDefaultArchitectures().split(","));
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<String> repositories) {
        this.repositories = repositories;
    }

    public String getDefaultDeploymentRepo() {
        return defaultDeploymentRepo;
    }

    public void setDefaultDeploymentRepo(String defaultDeploymentRepo) {
        this.defaultDeploymentRepo = defaultDeploymentRepo;
    }

    public boolean isArtifactoryRequestsCanRetrieveRemoteArtifacts() {
        return artifactoryRequestsCanRetrieveRemoteArtifacts;
    }

    public void setArtifactoryRequestsCanRetrieveRemoteArtifacts(boolean artifactoryRequestsCanRetrieveRemoteArtifacts) {
        this.artifactoryRequestsCanRetrieveRemoteArtifacts = artifactoryRequestsCanRetrieveRemoteArtifacts;
    }

    public List<String> getDebianDefaultArchitectures() {
        return debianDefaultArchitectures;
    }

    public void setDebianDefaultArchitectures(List<String> debianDefaultArchitectures) {
        this.debianDefaultArchitectures = debianDefaultArchitectures;
    }


}
