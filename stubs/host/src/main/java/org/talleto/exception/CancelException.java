// Stand-in for the server core: thrown when a running task is cancelled.
package org.talleto.exception;

public class CancelException extends RuntimeException {

    public CancelException(String message) {
        super(message);
    }
}
