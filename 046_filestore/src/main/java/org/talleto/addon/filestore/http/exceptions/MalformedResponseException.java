package org.talleto.addon.filestore.http.exceptions;

/**
 * The server's answer lacks what the call needs (a status line, a redirect location, the expected JSON object).
 */
public class MalformedResponseException extends RuntimeException {

    public MalformedResponseException(String message) {
        super(message);
    }
}
