// Stand-in for the server core: a stored file with its content, as the storage layer hands it to the core's checks.
package org.talleto.sapi.fs;

import java.io.InputStream;

public interface VfsFile extends VfsItem {

    /**
     * A new stream on the content.
     */
    InputStream getStream();

    long length();

    /**
     * What is known of the stored file; null when nothing is stored there.
     */
    @Override
    default org.talleto.fs.FileInfo getInfo() {
        return (org.talleto.fs.FileInfo) VfsItem.super.getInfo();
    }

    default String getMd5() {
        org.talleto.fs.FileInfo info = getInfo();
        return info != null ? info.getMd5() : null;
    }

    @Override
    default boolean isFile() {
        return true;
    }
}
