// Stand-in for the server core: the address of an item, a repository key and a path in it.
package org.talleto.repo;

import javax.annotation.Nullable;

public interface RepoPath {

    char REPO_PATH_SEP = ':';

    String getRepoKey();

    /**
     * The path inside the repository, without leading or trailing slashes; "" for the root.
     */
    String getPath();

    /**
     * The last element of the path; "" for the root.
     */
    String getName();

    /**
     * The folder holding this item, or null for the root.
     */
    @Nullable
    RepoPath getParent();

    boolean isRoot();

    /**
     * repoKey/path
     */
    String toPath();

    /**
     * repoKey:path
     */
    String getId();

    boolean isFile();

    boolean isFolder();
}
