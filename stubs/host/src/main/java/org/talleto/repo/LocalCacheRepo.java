// Stand-in for the server core: the local cache of a remote repository.
package org.talleto.repo;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;

public interface LocalCacheRepo extends LocalRepo<LocalCacheRepoDescriptor> {

    RemoteRepo<?> getRemoteRepo();
}
