/*
 * Adapts a Hazelcast IMap to the CacheWrapper interface, applying the expiration from CacheConfig
 * on each put.
 */
package org.talleto.addon.ha.provider;

import com.hazelcast.core.IMap;

import java.util.concurrent.ConcurrentMap;

import org.talleto.security.props.auth.CacheWrapper;

public class HaCacheWrapper<K,V> implements CacheWrapper<K,V>{

    private final IMap<K,V> map;
    private final CacheConfig cacheConfig;

    public HaCacheWrapper(IMap<K, V> map, CacheConfig cacheConfig) {
        this.map = map;
        this.cacheConfig = cacheConfig;
    }

    @Override
    public void put(K key, V value) {
        // Expiration is set per entry at write time, so entries written directly through asMap()
        // get no time-to-live from CacheConfig.
        if (cacheConfig.hasExpiration()) {
            map.put(key, value, cacheConfig.getExpirationDuration(), cacheConfig.getExpirationTimeUnit());
        } else {
            map.put(key, value);
        }
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    @Override
    public void invalidate(K key) {
        // Removal goes through evict rather than remove; invalidateAll(keys) does the same one key
        // at a time.
        map.evict(key);
    }

    @Override
    public void invalidateAll() {
        map.evictAll();
    }

    @Override
    public void invalidateAll(Iterable<K> keys) {
        for (K key : keys) {
            map.evict(key);
        }
    }

    @Override
    public ConcurrentMap<K, V>  asMap() {
        // Returns the live IMap itself, which extends ConcurrentMap, so writes through it change
        // the cache.
        return map;
    }
}
