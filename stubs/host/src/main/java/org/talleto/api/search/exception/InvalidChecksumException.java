// Stand-in for the server core: a checksum searched for is not one of its kind (length, hex digits).
package org.talleto.api.search.exception;

public class InvalidChecksumException extends Exception {

    public InvalidChecksumException(String message) {
        super(message);
    }
}
