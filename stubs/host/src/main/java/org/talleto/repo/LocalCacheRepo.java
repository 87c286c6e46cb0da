// Stand-in for the server core: the cache ("<remote key>-cache") where a remote repository stores what it fetched.
package org.talleto.repo;

import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;

public class LocalCacheRepo extends LocalRepo {

    public LocalCacheRepo(LocalCacheRepoDescriptor descriptor) {
        super(descriptor);
    }
}
