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
     * The path of "repoKey/path" (a repository's key alone is its root).
     */
    public static RepoPath create(String repoKey) {
        String fullPath = org.apache.commons.lang.StringUtils.strip(repoKey, "/");
        int slash = fullPath.indexOf('/');
        return slash < 0 ? RepoPathFactory.create(fullPath, "")
                : RepoPathFactory.create(fullPath.substring(0, slash), fullPath.substring(slash + 1));
    }

    public static RepoPath repoRootPath(String repoKey) {
        return RepoPathFactory.repoRootPath(repoKey);
    }
}
