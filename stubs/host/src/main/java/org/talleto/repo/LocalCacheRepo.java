// Stand-in for the server core: the cache ("<remote key>-cache") where a remote repository stores what it fetched; a
// cached item that its remote says has expired is marked so.
package org.talleto.repo;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.fs.RepoResource;

public class LocalCacheRepo extends LocalRepo {

    public LocalCacheRepo(LocalCacheRepoDescriptor descriptor) {
        super(descriptor);
    }

    @Override
    public RepoResource getInfo(String path) {
        RepoResource resource = super.getInfo(path);
        if (resource instanceof org.talleto.resource.FileResource) {
            RemoteRepo remote = org.talleto.api.context.ContextHelper.get()
                    .beanForType(org.talleto.repo.service.InternalRepositoryService.class)
                    .remoteRepositoryByKey(((LocalCacheRepoDescriptor) getDescriptor()).getRemoteRepo().getKey());
            if (remote instanceof HttpRepo && ((HttpRepo) remote).isExpired(path, resource.getLastModified())) {
                ((org.talleto.resource.FileResource) resource).setExpired(true);
            }
        }
        return resource;
    }
}
