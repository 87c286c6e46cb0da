/*
 * Guards and follows central-configuration saves for Debian repositories. Before a save, it throws
 * a `ConfigurationException` when a Debian virtual repository lists a local repository with
 * trivial Debian layout. The check runs once from the virtual side and once from the local side.
 * After a save, it compares each Debian virtual repository present in both the old and new
 * configuration. When the member list differs, it undeploys the virtual repository's stored
 * content and recalculates its virtual metadata.
 */
package org.talleto.addon.debian.interceptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianRepoConfigurationInterceptor implements ConfigurationChangesInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DebianRepoConfigurationInterceptor.class);

    private AddonsManager addonsManager;

    private InternalRepositoryService repoService;

    /**
     * Both collaborators come in through the constructor and are kept only for
     * `evictVirtualCacheAndReindexRepo` and later use.
     */
    @Autowired
    public DebianRepoConfigurationInterceptor(InternalRepositoryService repoService
            , AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
        this.repoService = repoService;
    }

    @Override
    public void onBeforeSave(CentralConfigDescriptor newDescriptor) {
        Map<String, VirtualRepoDescriptor> newVirtual = newDescriptor.getVirtualRepositoriesMap();
        // First pass, from the virtual side. Any trivial-layout member found through the local map
        // fails the save, and this pass throws before the second pass runs.
        newVirtual.values().stream()
                .filter(virtualRepoDesc -> virtualRepoDesc.getType().equals(RepoType.Debian))
                .forEach(debianVirtualRepoDesc -> {
                    if (isVirtualRepoAssociatedToTrivialLocalRepo(debianVirtualRepoDesc, newDescriptor)) {
                        throw new ConfigurationException("Debian virtual repository:"
                                + debianVirtualRepoDesc.getKey()
                                + " cannot contain debian local repository with trivial layout.");
                    }
                });
        Map<String, LocalRepoDescriptor> newLocals = newDescriptor.getLocalRepositoriesMap();
        // Second pass, from the local side. Each trivial-layout Debian local repository is looked
        // up by key among the members of every Debian virtual repository.
        newLocals.values().stream()
                .filter(localRepoDesc -> localRepoDesc.getType().equals(RepoType.Debian))
                .filter(LocalRepoDescriptor::isDebianTrivialLayout)
                .forEach(debianLocalRepoDesc -> {
                    if (isAssociatedWithVirtualRepo(debianLocalRepoDesc, newDescriptor)) {
                        throw new ConfigurationException("The local repository:"
                                + debianLocalRepoDesc.getKey() + " is associated with debian Virtual repository," +
                                " Virtual debian repository cannot contain local repositories with trivial layout");
                    }
                });
    }

    /**
     * checks if local repo is associated with any debian virtual repo.
     *
     * @param debianLocalRepoDesc Debian local repo Descriptor
     * @param newDescriptor changed Descriptor
     * @return true if Local repo is associated with virtual repo.
     */
    private boolean isAssociatedWithVirtualRepo(LocalRepoDescriptor debianLocalRepoDesc,
                                                CentralConfigDescriptor newDescriptor) {
        Map<String, VirtualRepoDescriptor> virtualRepositoriesMap = newDescriptor.getVirtualRepositoriesMap();
        Collection<VirtualRepoDescriptor> virtualRepoDescriptors = virtualRepositoriesMap.values();
        for (VirtualRepoDescriptor virtualRepoDesc : virtualRepoDescriptors) {
            if (virtualRepoDesc.getType().equals(RepoType.Debian)) {
                List<RepoDescriptor> associatedRepos = virtualRepoDesc.getRepositories();
                // Membership is decided by repository key alone, so the local descriptor does not
                // need to be the same instance held by the virtual repository.
                if (associatedRepos.stream().map(RepoDescriptor::getKey)
                        .collect(Collectors.toList()).contains(debianLocalRepoDesc.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if any Local debian repository with trivial layout is associated with the virtual repository.
     *
     * @param debianVirtualRepoDesc Debian Virtual repo Descriptor
     * @param newDescriptor         The new Descriptor
     * @return true if virtual repo associated with any local repo of debian with trivial layout
     */
    private boolean isVirtualRepoAssociatedToTrivialLocalRepo(VirtualRepoDescriptor debianVirtualRepoDesc,
                                                              CentralConfigDescriptor newDescriptor) {
        for (RepoDescriptor repoDescriptor : debianVirtualRepoDesc.getRepositories()) {
            // Members missing from the local map give null and are skipped, so only local members
            // can fail the check.
            LocalRepoDescriptor localRepoDescriptor = newDescriptor.getLocalRepositoriesMap()
                    .get(repoDescriptor.getKey());
            if (localRepoDescriptor != null && localRepoDescriptor.isDebianTrivialLayout()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // With no previous configuration there is nothing to diff, so no eviction happens.
        if (oldDescriptor == null) {
            //No comparisons can be made when oldDescriptor is null
            return;
        }
        Map<String, VirtualRepoDescriptor> newVirtual = newDescriptor.getVirtualRepositoriesMap();
        Map<String, VirtualRepoDescriptor> oldVirtual = oldDescriptor.getVirtualRepositoriesMap();
        // Virtual repositories missing from the new configuration are skipped. Member lists are
        // compared with `List.equals`, so order matters: a change from [a, b] to [b, a] also
        // triggers eviction.
        oldVirtual.values().stream()
                .filter(oldVirtualRepo -> oldVirtualRepo.getType().equals(RepoType.Debian))
                .filter(oldVirtualRepo -> newVirtual.get(oldVirtualRepo.getKey()) != null)
                .filter(oldVirtualRepo -> newVirtual.containsKey(oldVirtualRepo.getKey()))
                .filter(oldVirtualRepo -> !newVirtual.get(oldVirtualRepo.getKey()).getRepositories()
                        .equals(oldVirtual.get(oldVirtualRepo.getKey()).getRepositories()))
                .forEach(this::evictVirtualCacheAndReindexRepo);
    }

    private void evictVirtualCacheAndReindexRepo(VirtualRepoDescriptor virtualRepoDescriptor) {
        String repoKey = virtualRepoDescriptor.getKey();

        log.info("Detected change in Debian virtual repository:{}, Evicting virtual cache", repoKey);
        // The repository root is undeployed first so the metadata calculated next is built from
        // the new member list.
        repoService.undeploy(RepoPathFactory.create(repoKey), false, true);
        addonsManager.addonByType(DebianAddon.class)
                .calculateVirtualMetadataAfterInternalEvent(repoKey, null, null, true);
    }

}
