package org.talleto.addon.filestore.http.exceptions;

/**
 * A call to the server failed on the wire or its answer could not be read.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
