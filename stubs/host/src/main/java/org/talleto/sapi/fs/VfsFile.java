// Stand-in for the server core: a stored file with its content, as the storage layer hands it to the core's checks.
package org.talleto.sapi.fs;

import java.io.InputStream;

public interface VfsFile extends VfsItem {

    /**
     * A new stream on the content.
     */
    InputStream getStream();

    long length();

    default String getMd5() {
        org.talleto.fs.ItemInfo info = getInfo();
        return info instanceof org.talleto.fs.FileInfo ? ((org.talleto.fs.FileInfo) info).getMd5() : null;
    }

    @Override
    default boolean isFile() {
        return true;
    }
}
