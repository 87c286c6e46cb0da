// Stand-in for the server core: file information that can be filled in.
package org.talleto.fs;

public interface MutableFileInfo extends FileInfo {

    void setCreated(long created);

    void setLastModified(long lastModified);

    void setSize(long size);

    /**
     * Takes the checksums of the stored file as the trusted ones.
     */
    void createTrustedChecksums();
}
