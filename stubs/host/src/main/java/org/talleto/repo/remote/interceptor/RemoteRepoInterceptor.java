// Stand-in for the server core: called by a remote repository around its fetches.
package org.talleto.repo.remote.interceptor;

import org.talleto.fs.RepoResource;

import java.util.Set;

public interface RemoteRepoInterceptor {

    /**
     * After a resource was fetched from the remote URL and stored in the cache.
     */
    void afterRemoteDownload(RepoResource repoResource);

    /**
     * Adds the URLs that replication must never push to.
     */
    void addAdditionalDefaultUrlsToReplicationBlacklist(Set<String> defaultUrls);
}
