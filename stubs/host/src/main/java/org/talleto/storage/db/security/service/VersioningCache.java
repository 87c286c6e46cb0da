// Stand-in for the server core: a value rebuilt by its provider when a new version is promoted, at most once per timeout.
package org.talleto.storage.db.security.service;

import java.util.concurrent.Callable;

public class VersioningCache<T> {

    private final long timeout;
    private final Callable<T> provider;
    private T value;
    private long dbVersion;
    private long cachedVersion = -1;
    private long lastLoad;

    public VersioningCache(long timeout, Callable<T> provider) {
        this.timeout = timeout;
        this.provider = provider;
    }

    /**
     * The value of the newest version; it is built again when a version was promoted since the last build, or
     * when the timeout has passed.
     */
    public synchronized T get() {
        if (value == null || cachedVersion != dbVersion || System.currentTimeMillis() - lastLoad > timeout) {
            long version = dbVersion;
            try {
                value = provider.call();
            } catch (Exception e) {
                throw new IllegalStateException("Failed to build the cached value", e);
            }
            cachedVersion = version;
            lastLoad = System.currentTimeMillis();
        }
        return value;
    }

    public synchronized void promoteDbVersion() {
        dbVersion++;
    }
}
