// Stand-in for the server core: makes repository paths (the core's internal variant).
package org.talleto.repo;

public abstract class InternalRepoPathFactory {

    public static RepoPath create(String repoKey, String path, boolean folder) {
        return new org.talleto.model.common.RepoPathImpl(repoKey, path, folder);
    }

    /**
     * The path relative to the parent folder.
     */
    public static RepoPath create(RepoPath parent, String relativePath) {
        return RepoPathFactory.create(parent.getRepoKey(),
                parent.getPath().isEmpty() ? relativePath : parent.getPath() + "/" + relativePath);
    }

    public static RepoPath create(String repoKey, String path) {
        return RepoPathFactory.create(repoKey, path);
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
