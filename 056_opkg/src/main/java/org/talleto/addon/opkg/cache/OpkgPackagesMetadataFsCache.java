/*
 * Specializes the shared dpkg file-system metadata cache for opkg packages. The base class does
 * the caching, and this subclass only swaps in an opkg extractor that turns an artifact's
 * control-file text into metadata, building a new extractor on every call.
 */
package org.talleto.addon.opkg.cache;

import org.talleto.addon.dpkgcommon.cache.DpkgPackagesMetadataFsCache;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.opkg.extractor.OpkgMetadataExtractor;
import org.jalrenor.repomd.util.validation.MetadataValidationException;

public class OpkgPackagesMetadataFsCache extends DpkgPackagesMetadataFsCache {

    public OpkgPackagesMetadataFsCache(String cacheBasePath) {
        super(cacheBasePath);
    }

    @Override
    protected DpkgMetadata extract(Artifact artifact, String controlFileContent,
            Repo<? extends DpkgWorkContext> repo) throws MetadataValidationException {
        return new OpkgMetadataExtractor().getDpkgMetadata(repo, artifact, controlFileContent);
    }
}
