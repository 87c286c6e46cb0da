// Stand-in for the server core: a checksum searched for is no checksum of its kind.
package org.talleto.api.search.exception;

public class InvalidChecksumException extends Exception {

    public InvalidChecksumException(String message) {
        super(message);
    }
}
