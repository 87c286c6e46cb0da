// Stand-in for the server core: a stored file to change (its last-updated time, its properties).
package org.talleto.storage.fs;

import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFile;

public interface MutableVfsFile extends VfsFile {

    void setUpdated(long updated);

    /**
     * Replaces the properties of the file.
     */
    void setProperties(Properties properties);
}
