package org.jalrenor.metadata.api;

import java.util.Iterator;

/**
 * A writer that takes the artifacts themselves and extracts their metadata with the given extractor while it
 * writes.
 */
public interface AdvancedRepoMetadataWriter<M, A> extends RepoMetadataWriter<M> {

    void write(Iterator<A> artifacts, int artifactsCount, MetadataSink sink, RepoMetadataWriterContext context,
            PackageMetadataExtractor<M, A> extractor);
}
