package org.jalrenor.metadata.extractor;

import java.io.IOException;

import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Reads an RPM's headers with {@link RpmFormatReader} and turns them into {@link RpmMetadata}.
 */
public class RpmMetadataExtractor implements PackageMetadataExtractor<RpmMetadata, RpmArtifact> {

    private final RpmFormatReader reader = new RpmFormatReader();

    @Override
    public RpmMetadata extract(RpmArtifact artifact) throws IOException {
        throw new UnsupportedOperationException("not yet");
    }
}
