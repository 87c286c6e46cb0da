// Stand-in for the server core: indexes the entries of stored archives (for the archive-content searches).
package org.talleto.api.search;

import org.talleto.repo.RepoPath;

public interface ArchiveIndexer {

    /**
     * Marks the stored archive to be indexed by the next {@link #asyncIndexMarkedArchives()}.
     */
    void markArchiveForIndexing(RepoPath archivePath);

    /**
     * Indexes the marked archives, in the background.
     */
    void asyncIndexMarkedArchives();
}
