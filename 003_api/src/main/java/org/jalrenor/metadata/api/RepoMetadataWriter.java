package org.jalrenor.metadata.api;

import java.util.Iterator;

/**
 * Writes the repository metadata files of a set of package metadata into a sink.
 */
public interface RepoMetadataWriter<M> {

    void write(Iterator<M> metadata, int metadataCount, MetadataSink sink, RepoMetadataWriterContext context);
}
