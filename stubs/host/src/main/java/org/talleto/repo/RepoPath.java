// Stand-in for the server core: a path inside a repository (repository key + relative path).
package org.talleto.repo;

public interface RepoPath {

    char REPO_PATH_SEP = ':';

    String getRepoKey();

    /**
     * The path inside the repository, without leading or trailing slashes; empty for the root.
     */
    String getPath();

    /**
     * repoKey:path
     */
    String getId();

    /**
     * repoKey/path
     */
    String toPath();

    String getName();

    RepoPath getParent();

    boolean isRoot();

    boolean isFile();

    boolean isFolder();
}
