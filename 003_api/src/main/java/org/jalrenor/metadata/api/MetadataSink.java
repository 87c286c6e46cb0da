package org.jalrenor.metadata.api;

import java.io.InputStream;

/**
 * Receives the metadata files a writer produces. Implementations close the stream.
 */
public interface MetadataSink {

    /**
     * @param relativePath path of the file relative to the root being indexed, e.g. "repodata/repomd.xml"
     * @param metadata     the file's content
     */
    void write(String relativePath, InputStream metadata);
}
