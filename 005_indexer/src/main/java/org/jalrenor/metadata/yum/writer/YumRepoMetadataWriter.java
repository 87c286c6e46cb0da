package org.jalrenor.metadata.yum.writer;

import java.util.Iterator;

import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;

/**
 * Writes YUM repodata, optionally with the repository's modules.yaml.
 */
public class YumRepoMetadataWriter extends RpmRepoMetadataWriter {

    public void writeWithModules(Iterator<RpmArtifact> artifacts, int artifactsCount, MetadataSink sink,
            RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor,
            RpmArtifact modules) {
        throw new UnsupportedOperationException("not yet");
    }
}
