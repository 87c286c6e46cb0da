/*
 * Tells whether a repository key names a local, remote or virtual repository of Bower type; each
 * check looks the key up only among repositories of that kind.
 */
package org.talleto.addon.bower.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BowerRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repositoryService;

    public boolean isLocal(String repoKey) {
        return isEnableBowerSupport(repositoryService.localRepositoryByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return isEnableBowerSupport(repositoryService.remoteRepositoryByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return isEnableBowerSupport(repositoryService.virtualRepositoryByKey(repoKey));
    }

    /**
     * A key with no repository of the requested kind gives null, which yields false.
     */
    private boolean isEnableBowerSupport(Repo repo) {
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Bower);
    }
}
