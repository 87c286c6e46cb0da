// Stand-in for the server core: makes repository paths (the core's internal variant).
package org.talleto.repo;

public abstract class InternalRepoPathFactory {

    public static RepoPath create(String repoKey, String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    public static RepoPath repoRootPath(String repoKey) {
        return RepoPathFactory.repoRootPath(repoKey);
    }

    /**
     * The path relative to a parent folder.
     */
    public static RepoPath create(RepoPath parent, String relPath) {
        return new org.talleto.model.common.RepoPathImpl(parent, relPath);
    }
}
