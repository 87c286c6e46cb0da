// Stand-in for the server core: a thing asked for does not exist (answered 404).
package org.talleto.util;

public class DoesNotExistException extends RuntimeException {

    public DoesNotExistException(String message) {
        super(message);
    }
}
