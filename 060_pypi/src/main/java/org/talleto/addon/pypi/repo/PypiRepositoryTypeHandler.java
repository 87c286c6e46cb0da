/*
 * Answers whether a repository key names a PyPI repository of a given kind. Each check looks up
 * the descriptor for that kind and tests that it exists and has type Pypi.
 */
package org.talleto.addon.pypi.repo;

import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PypiRepositoryTypeHandler {

    @Autowired
    private RepositoryService repositoryService;

    public boolean isLocal(String repoKey) {
        LocalRepoDescriptor localRepoDescriptor = this.repositoryService.localRepoDescriptorByKey(repoKey);
        return isPypiSupported(localRepoDescriptor);
    }

    public boolean isRemote(String repoKey) {
        RemoteRepoDescriptor remoteRepoDescriptor = this.repositoryService.remoteRepoDescriptorByKey(repoKey);
        LocalRepoDescriptor localOrCachedDescriptor = this.repositoryService.localOrCachedRepoDescriptorByKey(repoKey);
        // Because `&&` binds tighter than `||`, the result is true for a Pypi remote descriptor,
        // or for a Pypi local-or-cached descriptor that is a cache. A plain Pypi local repo gives
        // false.
        return isPypiSupported(remoteRepoDescriptor) || isPypiSupported(localOrCachedDescriptor)
                && localOrCachedDescriptor.isCache();
    }

    public boolean isVirtual(String repoKey) {
        VirtualRepoDescriptor localRepoDescriptor = this.repositoryService.virtualRepoDescriptorByKey(repoKey);
        return isPypiSupported(localRepoDescriptor);
    }


    /**
     * A null descriptor, meaning no repo of that kind for the key, gives false.
     */
    private boolean isPypiSupported(RepoDescriptor descriptor) {
        return descriptor != null && descriptor.getType().equals(RepoType.Pypi);
    }
}
