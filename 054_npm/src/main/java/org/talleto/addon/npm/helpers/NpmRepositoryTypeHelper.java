/*
 * Tells whether a repository key names an npm-type repository in one category (local, remote or
 * virtual), by looking the key up through the injected repository service. A key whose lookup
 * returns null yields false.
 */
package org.talleto.addon.npm.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NpmRepositoryTypeHelper {
    @Autowired private InternalRepositoryService repositoryService;

    public boolean isLocal(String repoKey) {
        return isEnableNpmSupport(repositoryService.localRepositoryByKey(repoKey));
    }
    public boolean isRemote(String repoKey) {
        return isEnableNpmSupport(repositoryService.remoteRepositoryByKey(repoKey));
    }
    public boolean isVirtual(String repoKey) {
        return isEnableNpmSupport(repositoryService.virtualRepositoryByKey(repoKey));
    }
    private boolean isEnableNpmSupport(Repo repo) {
        // The null check comes first, so a missing repo gives false before its descriptor is read.
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Npm);
    }
}
