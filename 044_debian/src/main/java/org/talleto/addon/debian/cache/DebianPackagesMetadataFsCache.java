/*
 * Plugs Debian-specific extraction into the shared dpkg file system cache, which is handed the
 * cache base path, while the overridden extract turns a package artifact and its control file text
 * into DpkgMetadata.
 */
package org.talleto.addon.debian.cache;

import org.talleto.addon.dpkgcommon.cache.DpkgPackagesMetadataFsCache;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.util.validation.MetadataValidationException;

/**
 * A file system cache for debian/apt packages metadata, extracted from the package control file.
 */
public class DebianPackagesMetadataFsCache extends DpkgPackagesMetadataFsCache {
    /**
     * @param cacheBasePath The cache directory base path.
     */
    public DebianPackagesMetadataFsCache(String cacheBasePath) {
        super(cacheBasePath);
    }

    @Override
    protected DpkgMetadata extract(Artifact packageArtifact, String controlFileContent,
                                   Repo<? extends DpkgWorkContext> repo) throws MetadataValidationException {
        // The cast requires the repo's work context to be a DebianRepoWorkContext, or a
        // ClassCastException is thrown before extraction, and a fresh extractor is built on each
        // call.
        return new DebianMetadataExtractor((DebianRepoWorkContext) repo.getWorkContext())
                .getDpkgMetadata(repo, packageArtifact, controlFileContent);
    }
}
