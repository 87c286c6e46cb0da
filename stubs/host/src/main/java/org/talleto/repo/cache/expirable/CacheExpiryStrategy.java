// Stand-in for the server core: decides whether an expired cached resource is replaced by the remote one.
package org.talleto.repo.cache.expirable;

import org.talleto.fs.RepoResource;

public interface CacheExpiryStrategy {

    boolean foundExpiredAndRemoteIsNewer(RepoResource remoteResource, RepoResource cachedResource);
}
