// Stand-in for the server core: a failure of the storage layer.
package org.talleto.storage;

public class StorageException extends org.jalrenor.storage.StorageException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
