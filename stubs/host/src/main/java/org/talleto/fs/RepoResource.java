// Stand-in for the server core: what a repository knows about an item (found or not).
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface RepoResource {

    RepoPath getRepoPath();

    boolean isFound();

    long getSize();

    long getLastModified();
}
