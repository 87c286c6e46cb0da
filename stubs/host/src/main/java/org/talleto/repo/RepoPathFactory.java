// Stand-in for the server core: makes repository paths.
package org.talleto.repo;

import org.talleto.model.common.RepoPathImpl;

public abstract class RepoPathFactory {

    /**
     * From a repository key alone (the root), or from "repoKey/path" or "repoKey:path".
     */
    public static RepoPath create(String rpp) {
        String s = rpp.replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        int colon = s.indexOf(RepoPath.REPO_PATH_SEP);
        int slash = s.indexOf('/');
        int sep = colon >= 0 && (slash < 0 || colon < slash) ? colon : slash;
        if (sep < 0) {
            return new RepoPathImpl(s, "");
        }
        return new RepoPathImpl(s.substring(0, sep), s.substring(sep + 1));
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    public static RepoPath create(String repoKey, String path, boolean folder) {
        return new RepoPathImpl(repoKey, path, folder);
    }

    public static RepoPath repoRootPath(String repoKey) {
        return new RepoPathImpl(repoKey, "");
    }
}
