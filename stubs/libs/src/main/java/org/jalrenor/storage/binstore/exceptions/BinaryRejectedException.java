// Stand-in for the maker's binary store library: the store refused a binary.
package org.jalrenor.storage.binstore.exceptions;

public class BinaryRejectedException extends Exception {

    public BinaryRejectedException(String message) {
        super(message);
    }

    public BinaryRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
