/*
 * Spring component that checks whether a repository key exists. It also checks whether the key
 * names a local, remote or virtual repository whose descriptor type is GitLfs, using the injected
 * repository service.
 */
package org.talleto.addon.gitlfs.helper;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitLfsRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repoService;

    public boolean isExists(String repoKey) {
        // Fetches and searches the full key collection on every call.
        return repoService.getAllRepoKeys().contains(repoKey);
    }

    public boolean isLocal(String repoKey) {
        return isEnableGitLfsSupport(repoService.localRepositoryByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return isEnableGitLfsSupport(repoService.remoteRepositoryByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return isEnableGitLfsSupport(repoService.virtualRepositoryByKey(repoKey));
    }

    /**
     * A null lookup result, meaning no repository of that kind has the key, yields false.
     */
    private boolean isEnableGitLfsSupport(Repo repo) {
        return repo != null && RepoType.GitLfs.equals(repo.getDescriptor().getType());
    }

}
