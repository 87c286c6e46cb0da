// Stand-in for the server core: what a repository knows about an item (found or not).
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface RepoResource {

    RepoPath getRepoPath();

    boolean isFound();

    /**
     * The path the content is served from (the cache repository's for a fetched remote item).
     */
    default RepoPath getResponseRepoPath() {
        return getRepoPath();
    }

    /**
     * The stored file behind a found resource (size, checksums); null when not found.
     */
    default FileInfo getInfo() {
        return null;
    }

    /**
     * Whether the resource was found in a cache but is marked as expired there (by its remote repository).
     */
    default boolean isExpired() {
        return false;
    }

    long getSize();

    /**
     * Milliseconds since the resource was stored, -1 when not found.
     */
    default long getCacheAge() {
        return isFound() ? System.currentTimeMillis() - getLastModified() : -1;
    }

    long getLastModified();

    /**
     * The entity tag the remote served the resource with; null when unknown.
     */
    default String getEtag() {
        return null;
    }
}
