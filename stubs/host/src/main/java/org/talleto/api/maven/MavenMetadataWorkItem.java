// Stand-in for the server core: a request to calculate the Maven metadata under a path (recursively or not).
package org.talleto.api.maven;

import org.talleto.repo.RepoPath;

public class MavenMetadataWorkItem {

    private final RepoPath repoPath;
    private final boolean recursive;

    public MavenMetadataWorkItem(RepoPath repoPath, boolean recursive) {
        this.repoPath = repoPath;
        this.recursive = recursive;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
