// Stand-in for the maker's storage library: a failure of the storage layer.
package org.jalrenor.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
