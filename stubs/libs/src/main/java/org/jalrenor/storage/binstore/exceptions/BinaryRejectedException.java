// Stand-in for the maker's binary-store library: the binary store refused a binary.
package org.jalrenor.storage.binstore.exceptions;

public class BinaryRejectedException extends RuntimeException {

    public BinaryRejectedException(String message) {
        super(message);
    }
}
