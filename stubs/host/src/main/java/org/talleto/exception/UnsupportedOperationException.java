// Stand-in for the server core: an operation the item or repository does not support.
package org.talleto.exception;

public class UnsupportedOperationException extends Exception {

    public UnsupportedOperationException(String message) {
        super(message);
    }
}
