/*
 * Decides which cached VCS paths are expirable: only branch paths in cache repositories whose
 * remote is configured for Git with a GitHub or Bitbucket provider. The repository is looked up by
 * key through the injected RepositoryService, so that field must be wired before isExpirable runs.
 * No path is reported as locally generated.
 */
package org.talleto.addon.vcs.repo.expirable;

import javax.annotation.Nonnull;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VcsConfiguration;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.descriptor.repo.vcs.VcsType;
import org.talleto.repo.cache.expirable.IndexChecker;
import org.springframework.beans.factory.annotation.Autowired;

public class GitResourceIndexChecker extends IndexChecker {
    private static final String BRANCHES = "/branches";
    private static final String TAGS = "/tags";

    @Autowired
    private RepositoryService repositoryService;

    @Override
    public boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path) {
        if (repoType != null && repoType.isVcsGroup()) {
            // Only cache descriptors give access to a remote repository's VCS settings; local
            // repositories and unknown keys fall through to false.
            LocalRepoDescriptor localRepoDescriptor = repositoryService.localOrCachedRepoDescriptorByKey(repoKey);
            if (localRepoDescriptor != null && localRepoDescriptor.isCache()) {
                LocalCacheRepoDescriptor cacheDescriptor = (LocalCacheRepoDescriptor) localRepoDescriptor;
                VcsConfiguration vcsConfiguration = cacheDescriptor.getRemoteRepo().getVcs();
                if (vcsConfiguration != null) {
                    // provider stays null when no Git settings exist, and isGithubOrBitBucket then
                    // returns false.
                    VcsGitProvider provider = vcsConfiguration.getGit() != null
                            ? vcsConfiguration.getGit().getProvider() : null;
                    // For x/branches/main the result is true. For x/tags/v1/branches it is false,
                    // because any occurrence of /tags excludes the path.
                    return VcsType.GIT.equals(vcsConfiguration.getType()) && vcsConfiguration.getGit() != null &&
                            isGithubOrBitBucket(provider) &&
                            path.contains(BRANCHES) && !path.contains(TAGS);
                }
            }
        }
        return false;
    }

    private boolean isGithubOrBitBucket(VcsGitProvider provider) {
        return VcsGitProvider.GITHUB.equals(provider) || VcsGitProvider.BITBUCKET.equals(provider);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path) {
        return false;
    }
}
