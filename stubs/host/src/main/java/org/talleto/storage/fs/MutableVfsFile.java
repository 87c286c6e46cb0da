// Stand-in for the server core: a stored file to change (its last-updated time, its properties), with what a create
// event tells of it (new or not, the properties it had).
package org.talleto.storage.fs;

import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFile;

public interface MutableVfsFile extends VfsFile {

    void setUpdated(long updated);

    /**
     * Replaces the properties of the file.
     */
    void setProperties(Properties properties);

    /**
     * Whether the file was not stored before the event that hands it (a file got from storage was).
     */
    default boolean isOriginallyNew() {
        return false;
    }

    /**
     * Keeps the properties the file had before the event that hands it (an event's file keeps them).
     */
    default void markOriginalProperties() {
    }

    default boolean isOriginalPropertiesAvailable() {
        return false;
    }

    default org.talleto.md.PropertiesInfo getOriginalProperties() {
        return null;
    }

    /**
     * The SHA-256 of the stored content.
     */
    default String getSha2() {
        try (java.io.InputStream in = getStream()) {
            return org.apache.commons.codec.digest.DigestUtils.sha256Hex(in);
        } catch (java.io.IOException e) {
            throw new org.talleto.storage.StorageException("Could not read '" + getRepoPath() + "'", e);
        }
    }
}
