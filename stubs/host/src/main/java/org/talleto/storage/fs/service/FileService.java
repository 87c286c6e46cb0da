// Stand-in for the server core: the stored items of the repositories.
package org.talleto.storage.fs.service;

import org.talleto.repo.RepoPath;

public interface FileService {

    /**
     * The number of files under the folder (at any depth), or 1 for a file, 0 when nothing is there.
     */
    int getFilesCount(RepoPath repoPath);

    /**
     * Whether a file or folder is stored at the path.
     */
    boolean exists(RepoPath repoPath);
}
