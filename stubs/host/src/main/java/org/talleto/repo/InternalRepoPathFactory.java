// Stand-in for the server core: makes repository paths (the core's internal variant).
package org.talleto.repo;

public abstract class InternalRepoPathFactory {

    public static RepoPath create(String repoKey, String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    /**
     * A path of the repository, a folder or a file (the same path either way here).
     */
    public static RepoPath create(String repoKey, String path, boolean folder) {
        return create(repoKey, path);
    }

    /**
     * The root of the repository.
     */
    public static RepoPath create(String repoKey) {
        return RepoPathFactory.create(repoKey, "");
    }

    public static RepoPath repoRootPath(String repoKey) {
        return RepoPathFactory.repoRootPath(repoKey);
    }
}
