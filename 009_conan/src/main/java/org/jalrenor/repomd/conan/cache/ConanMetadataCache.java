package org.jalrenor.repomd.conan.cache;

/**
 * A cache of Conan metadata that a work context may hold.
 */
public interface ConanMetadataCache {
}
