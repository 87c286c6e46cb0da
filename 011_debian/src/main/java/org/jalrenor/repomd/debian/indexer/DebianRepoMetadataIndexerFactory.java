package org.jalrenor.repomd.debian.indexer;

import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;

/**
 * The indexers of a Debian repository, by layout and kind of calculation.
 */
public enum DebianRepoMetadataIndexerFactory {
    /**
     * The whole repository as one flat repository.
     */
    TRIVIAL {
        @Override
        public RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> create(DpkgPackagesMetadataCache cache) {
            return new DebianTrivialMetadataIndexer(cache);
        }
    },
    /**
     * The Packages indexes of the events' places recalculated, then the Release files.
     */
    AUTOMATIC {
        @Override
        public RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> create(DpkgPackagesMetadataCache cache) {
            return new DebianAutomaticMetadataIndexer(cache, false);
        }
    },
    /**
     * The events' packages changed in the existing Packages indexes, then the Release files.
     */
    INCREMENTAL {
        @Override
        public RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> create(DpkgPackagesMetadataCache cache) {
            return new DebianAutomaticMetadataIndexer(cache, true);
        }
    };

    public abstract RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> create(DpkgPackagesMetadataCache cache);
}
