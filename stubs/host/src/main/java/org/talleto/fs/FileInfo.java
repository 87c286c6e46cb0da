// Stand-in for the server core: what is known of a stored file.
package org.talleto.fs;

public interface FileInfo extends ItemInfo, org.talleto.resource.RepoResourceInfo {

    @Override
    long getSize();

    @Override
    String getSha1();

    /**
     * The MD5 of the content, where known.
     */
    default String getMd5() {
        return null;
    }

    /**
     * The SHA-256 of the content, where known.
     */
    default String getSha2() {
        return null;
    }

    /**
     * Milliseconds since the file was last changed.
     */
    default long getAge() {
        return System.currentTimeMillis() - getLastModified();
    }

    /**
     * When the file was last brought up to date (for a cached file: fetched again from its remote).
     */
    default long getLastUpdated() {
        return getLastModified();
    }

    /**
     * The id of the stored item.
     */
    default long getId() {
        return org.talleto.storage.fs.NodeIds.of(getRepoPath());
    }

    /**
     * The checksums known of the file (an empty set where none are kept).
     */
    @Override
    default org.talleto.checksum.ChecksumsInfo getChecksumsInfo() {
        return new org.talleto.checksum.ChecksumsInfo();
    }

    /**
     * Who last changed the file (its deployer here).
     */
    default String getModifiedBy() {
        return getCreatedBy();
    }
}
