package org.jalrenor.metadata.writer;

import java.util.Iterator;

import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

/**
 * Writes YUM repodata.
 */
public class RpmRepoMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {

    @Override
    public void write(Iterator<RpmMetadata> metadata, int metadataCount, MetadataSink sink,
            RepoMetadataWriterContext context) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void write(Iterator<RpmArtifact> artifacts, int artifactsCount, MetadataSink sink,
            RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {
        throw new UnsupportedOperationException("not yet");
    }

    public static void writeRepoMetadataXml(RepoMetadataWriterContext context, MetadataSink sink) {
        throw new UnsupportedOperationException("not yet");
    }
}
