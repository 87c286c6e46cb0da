package org.talleto.addon.filestore.http.exceptions;

/**
 * The server answered that the item asked for is not there (HTTP 404).
 */
public class ItemNotFoundException extends RuntimeException {

    public ItemNotFoundException(String message) {
        super(message);
    }
}
