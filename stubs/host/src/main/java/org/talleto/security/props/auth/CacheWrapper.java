// Stand-in for the server core: a cache (of this process or shared by the cluster), with its expiry settings.
package org.talleto.security.props.auth;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public interface CacheWrapper<K, V> {

    void put(K key, V value);

    V get(K key);

    void invalidate(K key);

    void invalidateAll();

    void invalidateAll(Iterable<K> keys);

    ConcurrentMap<K, V> asMap();

    /**
     * How long entries live after they are put (no expiry when the duration is not positive).
     */
    class CacheConfig {
        private final long expirationDuration;
        private final TimeUnit expirationTimeUnit;

        public CacheConfig(long expirationDuration, TimeUnit expirationTimeUnit) {
            this.expirationDuration = expirationDuration;
            this.expirationTimeUnit = expirationTimeUnit;
        }

        public boolean hasExpiration() {
            return expirationDuration > 0 && expirationTimeUnit != null;
        }

        public long getExpirationDuration() {
            return expirationDuration;
        }

        public TimeUnit getExpirationTimeUnit() {
            return expirationTimeUnit;
        }
    }
}
