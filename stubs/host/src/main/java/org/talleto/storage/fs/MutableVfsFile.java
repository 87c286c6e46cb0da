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

    // The members a copy from another server sets (HA synchronisation); this core's storage makes no such copies (see
    // LocalRepo.createOrGetFile), so they are not reached.

    default void setCreated(long created) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setCreatedBy(String createdBy) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setModified(long modified) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setModifiedBy(String modifiedBy) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setClientSha1(String sha1) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setClientSha2(String sha2) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setClientMd5(String md5) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default boolean tryUsingExistingBinary(String sha1, String sha2, String md5, long length) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void setStats(org.talleto.fs.StatsInfo stats) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void markError() {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void fillBinaryData(java.io.InputStream content) {
        throw new UnsupportedOperationException("Not kept by this core");
    }

    default void save() {
        throw new UnsupportedOperationException("Not kept by this core");
    }
}
