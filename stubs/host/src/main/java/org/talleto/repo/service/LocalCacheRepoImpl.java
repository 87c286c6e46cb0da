// Stand-in for the server core: the cache of a remote repository ("<remote key>-cache").
package org.talleto.repo.service;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.storage.fs.repo.ItemStore;

public class LocalCacheRepoImpl extends LocalRepoImpl<LocalCacheRepoDescriptor> implements LocalCacheRepo {

    private final RemoteRepo<?> remoteRepo;

    public LocalCacheRepoImpl(LocalCacheRepoDescriptor descriptor, ItemStore store, RemoteRepo<?> remoteRepo) {
        super(descriptor, store, false);
        this.remoteRepo = remoteRepo;
    }

    @Override
    public RemoteRepo<?> getRemoteRepo() {
        return remoteRepo;
    }
}
