/*
 * Rebuilds opkg index files for a repository, either for every directory that holds opkg packages
 * or only for the directories named by index events. Both routes collect ArtifactWithMetadata
 * entries through OpkgUtils using the shared metadata cache. They then hand each directory's
 * packages to a single OpkgPackagesMetadataIndexer, which writes that directory's index files.
 */
package org.jalrenor.repomd.opkg.indexer;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadata;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.opkg.OpkgRepoWorkContext;
import org.jalrenor.repomd.opkg.event.OpkgIndexEvent;
import org.jalrenor.repomd.opkg.packages.OpkgPackagesMetadataIndexer;
import org.jalrenor.repomd.opkg.util.OpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpkgTrivialMetadataIndexer implements OpkgRepoMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(OpkgTrivialMetadataIndexer.class);
    /**
     * Metadata cache shared by every OpkgUtils lookup this indexer makes, for both full and
     * event-driven runs.
     */
    private final DpkgPackagesMetadataCache cache;

    public OpkgTrivialMetadataIndexer(DpkgPackagesMetadataCache cache) {
        this.cache = cache;
    }

    @Override
    public void index(Repo<OpkgRepoWorkContext> repo, @Nullable OpkgIndexEvent[] indexEvents) {
        // A null array means a full reindex. An empty array does nothing, because the event loop
        // simply runs zero times.
        if (indexEvents == null) {
            log.debug("Indexer calculating Opkg indices for entire repo {}", repo.getId());
            indexEntireRepo(repo);
            log.debug("Indexer Finished calculation of Opkg indices for entire repo {}", repo.getId());
        } else {
            indexByEvents(repo, indexEvents);
        }
    }

    private void indexEntireRepo(Repo<OpkgRepoWorkContext> repo) {
        OpkgPackagesMetadataIndexer packagesIndexer = new OpkgPackagesMetadataIndexer(repo);
        // Groups every opkg artifact in the repo by directory path; each key becomes one index
        // location.
        Multimap<String, ArtifactWithMetadata> artifactsByPath = OpkgUtils.getAllOpkgArtifactsPathMappingForRepo(repo, cache);

        // asMap views the multimap as path to collection, so each directory is indexed once with
        // all of its packages together.
        for (Map.Entry<String, Collection<ArtifactWithMetadata>> pathArtifacts : artifactsByPath.asMap().entrySet()) {
            String indexPath = pathArtifacts.getKey();
            log.debug("Indexing trivial Opkg layout under path {}", indexPath);
            packagesIndexer.indexPackages(pathArtifacts.getValue(), indexPath);
            log.debug("Finished trivial Opkg index under path {}", indexPath);
        }
    }

    private void indexByEvents(Repo<OpkgRepoWorkContext> repo, @Nonnull OpkgIndexEvent[] indexEvents) {
        // One indexer serves every event; it holds only the repo and the temp prefix, so reusing
        // it carries no per-path state.
        OpkgPackagesMetadataIndexer packagesIndexer = new OpkgPackagesMetadataIndexer(repo);

        for (OpkgIndexEvent indexEvent : indexEvents) {
            log.debug("Indexing trivial Opkg layout under path {}", indexEvent.getIndexPath());
            // Each event rereads its directory from the repo, so two events for the same path
            // index it twice, each time from current content.
            List<ArtifactWithMetadata> artifactsWithMetadata = OpkgUtils.getAllOpkgArtifactsFromPath(repo, cache, indexEvent.getIndexPath());
            packagesIndexer.indexPackages(artifactsWithMetadata, indexEvent.getIndexPath());
            log.debug("Finished trivial Opkg index under path {}", indexEvent.getIndexPath());
        }
    }
}
