package org.talleto.addon.filestore.type.s3;

import com.amazonaws.services.s3.model.S3Object;

import org.jalrenor.storage.binstore.ifc.BinaryStream;

/**
 * S3 storage service definition
 *
 */
public interface S3StorageService {
    /**
     * Returns true if an object, identified by a key exists for this storage.
     *
     * @param key The object key
     */
    boolean exists(String key);

    /**
     * Add a binary object to the storage.
     *
     * @param binaryStream The binary stream
     * @param relativePath The path in the bucket for the object
     */
    void add(BinaryStream binaryStream, String relativePath);

    /**
     * @param key The object key
     * @return true if the object was deleted, false otherwise
     */
    boolean delete(String key);

    /**
     * Return the object identified by the key.
     *
     * @param key The object key
     */
    S3Object get(String key);

    /**
     * Shutdown this storage service.
     */
    void shutDown();
}
