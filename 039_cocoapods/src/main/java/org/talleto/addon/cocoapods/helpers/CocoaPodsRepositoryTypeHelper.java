/*
 * Tells whether a repository key names a CocoaPods repository of one kind: local, remote or
 * virtual. Each check looks the key up with the lookup for that kind, then tests the repo's type.
 */
package org.talleto.addon.cocoapods.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CocoaPodsRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repositoryService;

    /**
     * The key must belong to a local repository; a remote or virtual repo with the same key is
     * never consulted here.
     */
    public boolean isLocal(String repoKey) {
        return isEnablePodsSupport(repositoryService.localRepositoryByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return isEnablePodsSupport(repositoryService.remoteRepositoryByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return isEnablePodsSupport(repositoryService.virtualRepositoryByKey(repoKey));
    }

    /**
     * A null lookup result, meaning no repo of the asked kind, counts as false rather than
     * failing.
     */
    private boolean isEnablePodsSupport(Repo repo) {
        return repo != null &&
                repo.getDescriptor().getType().equals(RepoType.CocoaPods);
    }
}
