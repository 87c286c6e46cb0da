package org.jalrenor.repomd.puppet.common;

import org.jalrenor.repomd.Artifact;

/**
 * The attributes of a stored file that the repository keeps itself (not in the file).
 */
public interface ArtifactAttributesProvider {

    /**
     * How many times the file was downloaded.
     */
    long getDownloads(Artifact artifact);

    /**
     * When the file was created, in milliseconds since the epoch.
     */
    long getCreatedAt(Artifact artifact);

    /**
     * The MD5 checksum of the file, in hex.
     */
    String getMd5(Artifact artifact);
}
