/*
 * Supplies this edition's smart-remote-repository add-on behaviour as a Spring component: it
 * reports that it is not the default implementation, rejects replication validation, and answers
 * upstream-kind questions. For a remote repository config, detection is delegated to the research
 * service. For an existing repository key, the remote repository is looked up and its own upstream
 * kind is returned only when content synchronisation is enabled on its descriptor. Both services
 * arrive through setter injection and must be set before either upstream-kind method runs.
 */
package org.talleto.addon.properties.smartrepo;

import org.talleto.addon.smartrepo.EdgeSmartRepoAddon;
import org.talleto.api.repo.UpstreamRepoKind;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.service.ResearchServiceImpl;
import org.talleto.rest.exception.BadRequestException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EdgeSmartRepoAddonImpl implements EdgeSmartRepoAddon {

    private ResearchServiceImpl researchService;
    private InternalRepositoryService repositoryService;

    @Autowired
    public void setResearchService(ResearchServiceImpl researchService) {
        this.researchService = researchService;
    }

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void validateReplication() {
        // Unconditional, so every replication validation fails with this error regardless of
        // input.
        throw new BadRequestException("Replications are not supported with Edge Artifactory license");
    }

    @Override
    public UpstreamRepoKind getUpstreamRepoKind(RemoteRepoConfig remoteRepoConfig) {
        return researchService.getUpstreamRepoKind(remoteRepoConfig);
    }

    @Override
    public UpstreamRepoKind updateUpstreamRepoKind(String repoKey) {
        // The key must name a remote repository that is an HttpRepo, or the cast fails.
        HttpRepo repo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoKey);
        // The synchronisation check comes first so that a plain remote repository reports
        // NOT_CONFIGURED instead of whatever kind it holds.
        if (!smartRepoConfigured(repo)){
            return UpstreamRepoKind.NOT_CONFIGURED;
        }
        return repo.getUpstreamRepoKind();
    }

    /**
     * A remote repository counts as a smart repository when content synchronisation is enabled on it.
     */
    private boolean smartRepoConfigured(HttpRepo repo) {
        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) repo.getDescriptor();
        // The checks short-circuit left to right, so a missing descriptor or a missing
        // synchronisation section yields false.
        return descriptor != null &&
               descriptor.getContentSynchronisation() != null &&
               descriptor.getContentSynchronisation().isEnabled();
    }

}
