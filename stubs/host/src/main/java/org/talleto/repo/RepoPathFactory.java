// Stand-in for the server core: makes repository paths.
package org.talleto.repo;

public abstract class RepoPathFactory {

    public static RepoPath create(String repoKey) {
        return new RepoPathImpl(repoKey, "");
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }
}
