/*
 * Answers whether a repository key names a local, remote or virtual repository of Composer type.
 * Each check looks the key up only among repositories of that kind through
 * InternalRepositoryService.
 */
package org.talleto.addon.composer.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComposerRepoTypeHelper {
    @Autowired
    private InternalRepositoryService repoService;

    public boolean isLocal(String repoKey) {
        return isEnableComposerSupport(repoService.localRepositoryByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return isEnableComposerSupport(repoService.remoteRepositoryByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return isEnableComposerSupport(repoService.virtualRepositoryByKey(repoKey));
    }

    private boolean isEnableComposerSupport(Repo repo) {
        // A null lookup means no repository of that kind has the key, so the answer is false
        // instead of a NullPointerException.
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Composer);
    }
}
