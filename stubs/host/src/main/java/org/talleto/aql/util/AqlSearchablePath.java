// Stand-in for the server core: a repository path as an item query names it (repository, folder, file name).
package org.talleto.aql.util;

import org.talleto.repo.RepoPath;

public class AqlSearchablePath {

    private final String repo;
    private final String path;
    private final String fileName;

    public AqlSearchablePath(RepoPath repoPath) {
        repo = repoPath.getRepoKey();
        String full = repoPath.getPath() == null ? "" : repoPath.getPath();
        int slash = full.lastIndexOf('/');
        // a file at the root of the repository is in the folder "."
        path = slash < 0 ? "." : full.substring(0, slash);
        fileName = slash < 0 ? full : full.substring(slash + 1);
    }

    public String getRepo() {
        return repo;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }
}
