/*
 * Serializable holder for one file's path, byte size and MD5, SHA-1 and SHA-256 checksums; every
 * field is public and mutable.
 */
package org.jalrenor.repomd.debian.release.model;

import java.io.Serializable;

public class DebianReleaseMetadataEntry implements Serializable {
    public String sha1;
    public String sha256;
    public String md5sum;
    public long size;
    public String path;
}
