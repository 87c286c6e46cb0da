package org.jalrenor.repomd;

/**
 * A stored file of a repository.
 */
public interface Artifact extends DirectoryItem {

    /**
     * The key of the repository that holds the file.
     */
    String getRepoId();

    /**
     * The path of the file inside its repository.
     */
    @Override
    String getPath();

    /**
     * The file name, the last element of the path.
     */
    String getName();

    /**
     * The size of the file in bytes.
     */
    long getLength();

    /**
     * The time of the last change of the file, in milliseconds since the epoch.
     */
    long getLastModified();

    /**
     * The SHA-1 checksum of the file content, in hex.
     */
    String getSha1();

    /**
     * The MD5 checksum of the file content, in hex, where the repository knows it (else null).
     */
    default String getMd5() {
        return null;
    }

    /**
     * The SHA-256 checksum of the file content, in hex, where the repository knows it (else null).
     */
    default String getSha256() {
        return null;
    }
}
