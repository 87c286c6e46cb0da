// Stand-in for the server core: a repository that keeps items in its own storage (a local repository, a cache, or a
// virtual repository's own storage).
package org.talleto.repo;

import org.talleto.storage.fs.MutableVfsFile;

public interface StoringRepo extends Repo {

    /**
     * The stored file of the path to change, or null when there is none.
     */
    MutableVfsFile getMutableFile(RepoPath repoPath);

    /**
     * Whether a file is stored at the path.
     */
    boolean itemExists(String path);
}
