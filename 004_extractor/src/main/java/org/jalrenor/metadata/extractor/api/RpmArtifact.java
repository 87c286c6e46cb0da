package org.jalrenor.metadata.extractor.api;

import java.io.InputStream;

/**
 * An RPM file to read: its path relative to the indexed root (the package's location in the repodata), size,
 * SHA-1, last modified time (ms) and content.
 */
public interface RpmArtifact {

    String getRelativePath();

    long getSize();

    String getSha1();

    long getLastModified();

    /**
     * @return the content, or null when it can't be had
     */
    InputStream getStream();

    /**
     * Called once the content was read.
     */
    void dispose();

    /**
     * The caller's own description of the file, if it has one; the library doesn't read it.
     */
    default Object getFileInfo() {
        return null;
    }
}
