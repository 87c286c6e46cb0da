// Stand-in for the maker's binary-store library: no provider of the chain holds the requested binary.
package org.jalrenor.storage.binstore.exceptions;

public class BinaryNotFoundException extends BinaryStorageException {

    public BinaryNotFoundException(String message) {
        super(message);
    }

    public BinaryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
