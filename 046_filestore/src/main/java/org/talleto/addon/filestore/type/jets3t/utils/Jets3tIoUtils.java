package org.talleto.addon.filestore.type.jets3t.utils;

import java.io.IOException;

import org.jets3t.service.model.StorageObject;

/**
 * A couple of common IO operations on Jets3t data-structures
 */
public class Jets3tIoUtils {

    /**
     * closes a jets3t storage object
     */
    public static void closeQuietly(StorageObject storageObject) {
        // A null object is accepted and ignored.
        if (storageObject == null) {
            return;
        }
        try {
            // An IOException on close is dropped so cleanup does not mask the caller's own
            // outcome.
            storageObject.closeDataInputStream();
        } catch (IOException ignored) {
        }
    }
}
