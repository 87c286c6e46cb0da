// Stand-in for the server core: a stored file or folder.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface ItemInfo {

    RepoPath getRepoPath();

    String getName();

    String getRepoKey();

    String getRelPath();

    boolean isFolder();

    long getCreated();

    long getLastModified();
}
