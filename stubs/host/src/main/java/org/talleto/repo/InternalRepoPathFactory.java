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
     * The path "repoKey/some/path" (or "repoKey:some/path"); a repository key alone is the repository's root.
     */
    public static RepoPath create(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int colon = trimmed.indexOf(':');
        int split = colon >= 0 ? colon : trimmed.indexOf('/');
        return split < 0 ? RepoPathFactory.create(trimmed, "")
                : RepoPathFactory.create(trimmed.substring(0, split), trimmed.substring(split + 1));
    }

    public static RepoPath repoRootPath(String repoKey) {
        return RepoPathFactory.repoRootPath(repoKey);
    }
}
