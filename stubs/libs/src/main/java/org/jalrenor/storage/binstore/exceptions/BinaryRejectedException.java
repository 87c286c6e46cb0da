// Stand-in for the maker's binary store library: the store refused a binary (unchecked: callers catch it beside
// checked exceptions their calls never declare).
package org.jalrenor.storage.binstore.exceptions;

public class BinaryRejectedException extends RuntimeException {

    public BinaryRejectedException(String message) {
        super(message);
    }

    public BinaryRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
