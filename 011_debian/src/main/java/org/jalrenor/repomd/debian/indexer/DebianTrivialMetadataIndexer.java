package org.jalrenor.repomd.debian.indexer;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.debian.DebianArchiveFormat;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.packages.DebianPackagesMetadataIndexer;
import org.jalrenor.repomd.debian.release.DebianReleaseMetadataIndexer;
import org.jalrenor.repomd.debian.util.DebianConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes a repository of the trivial layout as one flat repository (apt's "deb URI ./"): every package of the
 * repository, wherever it lies, in Packages at the root, with a Release (and its signatures) beside it. The
 * events are not needed: the whole repository is indexed each time.
 */
public class DebianTrivialMetadataIndexer implements RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(DebianTrivialMetadataIndexer.class);

    private final org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache cache;

    public DebianTrivialMetadataIndexer(org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache cache) {
        this.cache = cache;
    }

    @Override
    public void index(Repo<DebianRepoWorkContext> repo, DebianIndexEvent... indexEvents) {
        log.debug("Indexing the trivial layout of repo {}", repo.getId());
        String tempPrefix = repo.getWorkContext().getTempPathPrefix();
        List<Artifact> packages = new ArrayList<>();
        for (Artifact artifact : repo.findArtifacts("", "*" + DebianConstants.DEB_FILE_EXT)) {
            if (tempPrefix == null || !artifact.getPath().contains(tempPrefix)) {
                packages.add(artifact);
            }
        }
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer(repo, cache);
        packagesIndexer.writePackages("", packagesIndexer.withMetadata(packages));
        List<String> indexFiles = new ArrayList<>();
        indexFiles.add(DebianPackagesMetadataIndexer.PACKAGES_FILENAME);
        for (DebianArchiveFormat format : repo.getWorkContext().getPackagesArchiveFormats()) {
            indexFiles.add(DebianPackagesMetadataIndexer.PACKAGES_FILENAME + "." + format.ext);
        }
        new DebianReleaseMetadataIndexer(repo, null).indexFlatRelease("", indexFiles);
    }
}
