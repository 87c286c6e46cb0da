package org.jalrenor.repomd.opkg.indexer;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.event.OpkgIndexEvent;

/**
 * Writes the Packages indices of an Opkg repository: of the feed folders the events name, or of every feed folder
 * when there are no events.
 */
public interface OpkgRepoMetadataIndexer {

    void index(Repo<OpkgRepoWorkContext> repo, @Nullable OpkgIndexEvent[] indexEvents);
}
