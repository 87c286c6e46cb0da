// Stand-in for the server core: its default cache expiry strategy: an expired cached resource is replaced when the
// remote one was modified after it.
package org.talleto.repo.cache.expirable;

import org.talleto.fs.RepoResource;

public class CacheExpiryStrategyImpl implements CacheExpiryStrategy {

    @Override
    public boolean foundExpiredAndRemoteIsNewer(RepoResource remoteResource, RepoResource cachedResource) {
        return cachedResource.isExpired() && remoteResource.getLastModified() > cachedResource.getLastModified();
    }
}
