// Stand-in for the maker's binary-store library: a binary provider failed.
package org.jalrenor.storage.binstore.exceptions;

public class BinaryStorageException extends RuntimeException {

    public BinaryStorageException(String message) {
        super(message);
    }

    public BinaryStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
