// Stand-in for the server core: a stored item as the storage layer hands it to the core's checks.
package org.talleto.sapi.fs;

import org.talleto.repo.RepoPath;

public interface VfsItem {

    RepoPath getRepoPath();

    boolean isFile();

    /**
     * What is known of the stored item.
     */
    default org.talleto.fs.ItemInfo getInfo() {
        return null;
    }
}
