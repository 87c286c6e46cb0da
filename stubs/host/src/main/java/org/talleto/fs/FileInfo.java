// Stand-in for the server core: what is known of a stored file.
package org.talleto.fs;

public interface FileInfo extends ItemInfo {

    long getSize();

    String getSha1();

    /**
     * Milliseconds since the file was last changed.
     */
    default long getAge() {
        return System.currentTimeMillis() - getLastModified();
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
    default org.talleto.checksum.ChecksumsInfo getChecksumsInfo() {
        return new org.talleto.checksum.ChecksumsInfo();
    }

    default String getMd5() {
        return getChecksumsInfo().getMd5();
    }
}
