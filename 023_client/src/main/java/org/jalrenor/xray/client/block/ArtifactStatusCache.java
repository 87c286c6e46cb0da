/*
 * Keeps recent Xray download statuses per artifact key in two Guava caches. Both caches share one
 * size limit, but statuses for artifacts Xray has not yet scanned expire on their own timer. put
 * sends each status to one cache based on its block reason, and get checks the scanned cache
 * first. reload rebuilds both caches from new settings and carries the existing entries over.
 */
package org.jalrenor.xray.client.block;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.jalrenor.xray.client.models.config.XrayArtifactDownloadConfig;
import org.jalrenor.xray.client.models.status.ArtifactDownloadStatus;

public class ArtifactStatusCache {
    private Cache<String, ArtifactDownloadStatus> downloadStatusCache;
    private Cache<String, ArtifactDownloadStatus> unscannedStatusCache;

    ArtifactStatusCache(XrayArtifactDownloadConfig config) {
        createCaches(config);
    }

    public void reload(XrayArtifactDownloadConfig config) {
        Cache<String, ArtifactDownloadStatus> oldStatusCache = downloadStatusCache;
        Cache<String, ArtifactDownloadStatus> oldUnscannedCache = unscannedStatusCache;
        createCaches(config);
        // Guava counts copied entries as fresh writes, so their expiry clock restarts under the
        // new settings; if the new maximum is smaller, the excess entries are evicted.
        downloadStatusCache.putAll(oldStatusCache.asMap());
        unscannedStatusCache.putAll(oldUnscannedCache.asMap());
    }

    private void createCaches(XrayArtifactDownloadConfig config) {
        downloadStatusCache = CacheBuilder.newBuilder()
                .maximumSize(config.getCacheMaxSize())
                .initialCapacity((int) (config.getCacheMaxSize()/4))
                .expireAfterWrite(config.getCacheExpirationTimeSecs(), TimeUnit.SECONDS)
                .build();

        unscannedStatusCache = CacheBuilder.newBuilder()
                .maximumSize(config.getCacheMaxSize())
                .initialCapacity((int) (config.getCacheMaxSize()/4))
                .expireAfterWrite(config.getUnscannedArtifactsCacheExpirationTimeSecs(), TimeUnit.SECONDS)
                .build();
    }

    public void reset() {
        downloadStatusCache.invalidateAll();
        unscannedStatusCache.invalidateAll();
    }

    public void invalidateKey(String key) {
        downloadStatusCache.invalidate(key);
        unscannedStatusCache.invalidate(key);
    }

    public ArtifactDownloadStatus get(String key) {
        // A key can sit in both caches if it was first stored as unscanned and later as scanned;
        // in that case the scanned-cache entry wins here.
        ArtifactDownloadStatus res = downloadStatusCache.getIfPresent(key);
        if (res == null) {
            res = unscannedStatusCache.getIfPresent(key);
        }
        return res;
    }

    public void put(String key, ArtifactDownloadStatus status) {
        // A null block reason does not match the literal, so such statuses go to the main cache; a
        // null status throws.
        if ("Artifact not yet scanned".equals(status.getDownloadBlockReason())) {
            unscannedStatusCache.put(key, status);
        } else {
            downloadStatusCache.put(key, status);
        }
    }
}
