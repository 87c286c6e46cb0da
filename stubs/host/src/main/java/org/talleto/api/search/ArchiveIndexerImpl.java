// Stand-in for the server core: the archive indexer; this core keeps no archive-content index, so marked archives
// are only listed until the next indexing run takes them.
package org.talleto.api.search;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ArchiveIndexerImpl implements ArchiveIndexer {

    private static final Logger log = LoggerFactory.getLogger(ArchiveIndexerImpl.class);

    private final Set<RepoPath> marked = ConcurrentHashMap.newKeySet();

    @Override
    public void markArchiveForIndexing(RepoPath archivePath) {
        marked.add(archivePath);
    }

    @Override
    public void asyncIndexMarkedArchives() {
        for (RepoPath archivePath : marked) {
            marked.remove(archivePath);
            log.debug("Archive {} taken for indexing", archivePath);
        }
    }
}
