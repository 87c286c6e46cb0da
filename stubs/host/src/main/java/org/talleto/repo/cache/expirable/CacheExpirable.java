// Stand-in for the server core: tells whether a path cached by a remote repository may expire (be fetched again
// once the remote's retrieval cache period has passed). The core finds the implementations as beans.
package org.talleto.repo.cache.expirable;

import org.talleto.repo.LocalCacheRepo;

public interface CacheExpirable {

    boolean isExpirable(LocalCacheRepo localCacheRepo, String path);
}
