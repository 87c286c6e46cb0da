// Stand-in for the server core: a remote repository, fetching from the URL of its settings into its cache.
package org.talleto.repo;

import org.talleto.descriptor.repo.RemoteRepoDescriptor;

public interface RemoteRepo<T extends RemoteRepoDescriptor> extends RealRepo<T> {

    String getUrl();

    boolean isOffline();

    LocalCacheRepo getLocalCacheRepo();
}
