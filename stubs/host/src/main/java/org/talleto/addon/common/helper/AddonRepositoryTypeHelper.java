// Stand-in for the server core: tells whether a key names a local, remote or virtual repository that a format's
// add-on serves.
package org.talleto.addon.common.helper;

import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;

public abstract class AddonRepositoryTypeHelper {

    @Autowired
    protected InternalRepositoryService repositoryService;

    /**
     * Whether the format serves the repository.
     */
    protected abstract boolean supportEnabled(RepoDescriptor descriptor);

    public boolean isLocal(String repoKey) {
        RepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(repoKey);
        return descriptor != null && supportEnabled(descriptor);
    }

    /**
     * A local repository, or a remote repository's cache.
     */
    public boolean isLocalOrCache(String repoKey) {
        RepoDescriptor descriptor = repositoryService.localOrCachedRepoDescriptorByKey(repoKey);
        // a remote's own key finds its cache too, but names the remote
        return descriptor != null && descriptor.getKey().equals(repoKey) && supportEnabled(descriptor);
    }

    public boolean isRemote(String repoKey) {
        RepoDescriptor descriptor = repositoryService.remoteRepoDescriptorByKey(repoKey);
        return descriptor != null && supportEnabled(descriptor);
    }

    public boolean isVirtual(String repoKey) {
        RepoDescriptor descriptor = repositoryService.virtualRepoDescriptorByKey(repoKey);
        return descriptor != null && supportEnabled(descriptor);
    }
}
