// Stand-in for the server core: tells of a repository key whether it is a local (or cache), remote or virtual
// repository of the format that the subclass supports.
package org.talleto.addon.common.helper;

import org.springframework.beans.factory.annotation.Autowired;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.service.InternalRepositoryService;

public abstract class AddonRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repositoryService;

    protected abstract boolean supportEnabled(RepoDescriptor descriptor);

    public boolean isLocalOrCache(String repoKey) {
        return supported(repositoryService.localOrCachedRepoDescriptorByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return supported(repositoryService.remoteRepoDescriptorByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return supported(repositoryService.virtualRepoDescriptorByKey(repoKey));
    }

    private boolean supported(RepoDescriptor descriptor) {
        return descriptor != null && supportEnabled(descriptor);
    }
}
