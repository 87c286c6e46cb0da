/*
 * Decides whether an expired cached Debian index should be replaced by the remote copy. When ETag
 * support is enabled in ConstantValues and both ETags are non-blank, the answer is simply whether
 * the ETags differ. Otherwise the decision falls back to the default CacheExpiryStrategyImpl. A
 * cached resource that has not expired, or a remote resource that is not a RemoteRepoResource,
 * always yields false.
 */
package org.talleto.addon.debian.remote;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.repo.cache.expirable.CacheExpiryStrategy;
import org.talleto.repo.cache.expirable.CacheExpiryStrategyImpl;
import org.talleto.resource.RemoteRepoResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianCacheExpiryStrategy implements CacheExpiryStrategy {

    private static final Logger log = LoggerFactory.getLogger(DebianCacheExpiryStrategy.class);

    @Override
    public boolean foundExpiredAndRemoteIsNewer(RepoResource remoteResource, RepoResource cachedResource) {
        if (cachedResource.isExpired() && remoteResource instanceof RemoteRepoResource) {
            String remoteEtag = remoteResource.getEtag();
            String cacheEtag = cachedResource.getEtag();
            if (ConstantValues.debianRemoteETagSupport.getBoolean() &&
                    StringUtils.isNotBlank(remoteEtag) && StringUtils.isNotBlank(cacheEtag)) {
                // Example: if the cached ETag is "a1" and the remote ETag is "a1", the result is
                // false and the cached index is kept, whatever the modified dates say. A remote
                // ETag of "b2" gives true.
                boolean etagsAreDifferent = !StringUtils.equals(remoteEtag, cacheEtag);
                if (etagsAreDifferent) {
                    logExpiredResource(cachedResource, remoteResource);
                } else {
                    logSameEtag(cachedResource);
                }
                return etagsAreDifferent;
            } else {
                // A blank ETag on either side, or ETag support being switched off, routes the
                // decision to a new default strategy instance on each call.
                return new CacheExpiryStrategyImpl().foundExpiredAndRemoteIsNewer(remoteResource, cachedResource);
            }
        }
        return false;
    }

    /**
     * Debug-level output only. It records both ETags, the cache age and both modified dates.
     */
    private void logExpiredResource(RepoResource cachedResource, RepoResource remoteResource) {
        log.debug("Found debian index with cached ETag of '{}' and remote ETag of '{}', " +
                        "cache age is '{}', cache modified date '{}' and remote modified date '{}'",
                cachedResource.getEtag(), remoteResource.getEtag(), cachedResource.getCacheAge(),
                cachedResource.getLastModified(), remoteResource.getLastModified());
    }

    private void logSameEtag(RepoResource cachedResource) {
        log.debug("Found debian index with same ETag '{}' at '{}'. Using the cached resource",
                cachedResource.getEtag(), cachedResource.getRepoPath());
    }
}
