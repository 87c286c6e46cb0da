/*
 * Maps an artifact to its Debian metadata for indexing, and returns null when the metadata can't
 * be had or fails validation. A cached copy is tried first; otherwise the extractor reads the
 * package and the result is put into the cache. The metadata is then validated when the work
 * context asks for it, enriched by the extractor and paired with the artifact. A validation
 * failure is recorded on the artifact as an attribute instead.
 */
package org.jalrenor.repomd.dpkg.artifact;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.validator.DpkgDependenciesValidator;
import org.jalrenor.repomd.util.validation.GenericPackageValidator;
import org.jalrenor.repomd.util.validation.MetadataValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactWithMetadataTransformer implements Function<Artifact, ArtifactWithMetadata> {
    private static final Logger log = LoggerFactory.getLogger(ArtifactWithMetadataTransformer.class);
    private final Repo<? extends DpkgWorkContext> repo;
    private final DpkgPackagesMetadataCache cache;
    private final DpkgMetadataExtractor extractor;
    private final GenericPackageValidator<DpkgMetadata> validator;

    public ArtifactWithMetadataTransformer(Repo<? extends DpkgWorkContext> repo, DpkgPackagesMetadataCache cache,
                                                    DpkgMetadataExtractor extractor) {

        assert repo != null;
        this.repo = repo;
        this.cache = cache;
        this.extractor = extractor;
        // This validator checks only the Depends rule, whatever the work context's per-rule
        // switches say; those switches are read only by the extractor's own
        // getDpkgMetadataValidators.
        this.validator = new GenericPackageValidator();
        this.validator.registerSubValidator(new DpkgDependenciesValidator());
    }

    /**
     * A null return covers both unreadable packages and packages that failed validation.
     */
    @Nullable
    public ArtifactWithMetadata apply(Artifact artifact) {
        DpkgMetadata metadata = null;
        ArtifactWithMetadata artifactWithMetadata = null;

        // The cache is optional; with a null cache every call extracts from the package again.
        if (this.cache != null) {
            metadata = this.cache.get(artifact);
        }

        // A null from the cache counts as a miss.
        if (metadata == null) {
            metadata = this.extractAndCacheMetadata(artifact);
        }

        if (metadata != null) {
            artifactWithMetadata = this.validateAndEnrichMetadata(artifact, metadata);
        }

        return artifactWithMetadata;
    }

    private DpkgMetadata extractAndCacheMetadata(Artifact artifact) {
        DpkgMetadata metadata = null;

        try {
            metadata = this.extractor.extract(this.repo, artifact);
            // The put happens before validation and enrichment, so a package that later fails
            // validation still has its metadata cached.
            if (this.cache != null && metadata != null) {
                this.cache.put(artifact, metadata);
            }
        } catch (Exception e) {
            String err = "Failed to extract and cache metadata for artifact " + artifact.getPath() + ": ";
            log.error(err + e.getMessage());
            log.debug(err, e);
        }

        return metadata;
    }

    private ArtifactWithMetadata validateAndEnrichMetadata(Artifact artifact, DpkgMetadata metadata) {
        ArtifactWithMetadata artifactWithMetadata = null;
        try {
            if (this.repo.getWorkContext().shouldRunValidations()) {
                this.validator.validate(metadata);
            }
            // Enrichment rewrites the checksum, size and path fields of the metadata in place, so
            // it runs only after validation has passed.
            this.extractor.enrichMetadata(metadata, artifact);
            artifactWithMetadata = new ArtifactWithMetadata(artifact, metadata);
        } catch (MetadataValidationException mve) {
            // The validator's message is stored under "deb.index.status" on the artifact's path,
            // which leaves the reason for skipping the package visible.
            this.repo.setAttribute(artifact.getPath(), "deb.index.status", mve.getMessage());
            String err = "Failed to validate metadata for artifact " + artifact.getPath() + ": ";
            log.warn(err + mve.getMessage());
            log.debug(err, mve);
        }

        return artifactWithMetadata;
    }
}
