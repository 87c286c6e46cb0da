// Stand-in for the server core: an item found in a repository's storage.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public class StoredRepoResource implements RepoResource {
    private final RepoPath repoPath;
    private final long size;
    private final long lastModified;

    public StoredRepoResource(RepoPath repoPath, long size, long lastModified) {
        this.repoPath = repoPath;
        this.size = size;
        this.lastModified = lastModified;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
