// Stand-in for the server core: what is known of a stored file or folder.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface ItemInfo {

    RepoPath getRepoPath();

    String getRepoKey();

    String getRelPath();

    String getName();

    boolean isFolder();

    long getCreated();

    long getLastModified();

    /**
     * When the item was last updated in storage (its last modification here).
     */
    default long getLastUpdated() {
        return getLastModified();
    }

    /**
     * Who stored the item, as the storage event of its deploy tells it; null when not known.
     */
    String getCreatedBy();

    /**
     * Who last changed the item; null when not known.
     */
    default String getModifiedBy() {
        return getCreatedBy();
    }
}
