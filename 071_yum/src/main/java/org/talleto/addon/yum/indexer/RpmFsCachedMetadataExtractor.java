/*
 * Supplies RPM metadata by handing each artifact to the YUM service's getMetadataForRepoPath
 * instead of reading the package here. The cast below requires every artifact to be an
 * ArtifactoryRpmArtifact; any other RpmArtifact fails with ClassCastException.
 */
package org.talleto.addon.yum.indexer;

import java.io.IOException;

import org.talleto.addon.yum.InternalYumService;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class RpmFsCachedMetadataExtractor implements PackageMetadataExtractor<RpmMetadata,RpmArtifact> {

    private final InternalYumService yumService;

    public RpmFsCachedMetadataExtractor(InternalYumService yumService) {
        this.yumService = yumService;
    }

    @Override
    public RpmMetadata extract(RpmArtifact artifact) throws IOException {
        return yumService.getMetadataForRepoPath((ArtifactoryRpmArtifact) artifact);
    }
}
