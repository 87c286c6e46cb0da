// Stand-in for the server core: an item asked for is not stored.
package org.talleto.api.repo.exception;

public class ItemNotFoundRuntimeException extends RuntimeException {

    public ItemNotFoundRuntimeException(String message) {
        super(message);
    }
}
