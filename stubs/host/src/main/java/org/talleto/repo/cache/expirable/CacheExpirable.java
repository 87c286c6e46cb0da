// Stand-in for the server core: tells whether a cached item of a remote repository expires (is fetched again
// after the retrieval cache period).
package org.talleto.repo.cache.expirable;

import org.talleto.repo.LocalCacheRepo;

public interface CacheExpirable {

    boolean isExpirable(LocalCacheRepo localCacheRepo, String path);
}
