// Stand-in for the server core: makes repository paths (the core's internal variant).
package org.talleto.repo;

public abstract class InternalRepoPathFactory {

    public static RepoPath create(String repoKey, String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    /**
     * The root of the repository.
     */
    public static RepoPath create(String repoKey) {
        return RepoPathFactory.create(repoKey, "");
    }

    /**
     * The path under the parent: (conan-local:a/b, "c/d") gives conan-local:a/b/c/d.
     */
    public static RepoPath create(RepoPath parent, String relativePath) {
        String path = parent.getPath();
        return RepoPathFactory.create(parent.getRepoKey(),
                path == null || path.isEmpty() ? relativePath : path.replaceAll("/+$", "") + "/" + relativePath);
    }

    public static RepoPath repoRootPath(String repoKey) {
        return RepoPathFactory.repoRootPath(repoKey);
    }
}
