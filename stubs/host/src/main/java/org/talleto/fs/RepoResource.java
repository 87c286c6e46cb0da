// Stand-in for the server core: a resource a repository was asked for, found or not.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface RepoResource {

    RepoPath getRepoPath();

    /**
     * The path the resource is served from (the cache repository for a remote one).
     */
    RepoPath getResponseRepoPath();

    boolean isFound();

    RepoResourceInfo getInfo();

    long getSize();

    long getLastModified();
}
