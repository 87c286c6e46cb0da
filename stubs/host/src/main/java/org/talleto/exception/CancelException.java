// Stand-in for the server core: thrown when a running task is cancelled.
package org.talleto.exception;

public class CancelException extends RuntimeException {

    public CancelException(String message) {
        super(message);
    }

    private int errorCode = 500;

    public CancelException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The HTTP status that tells of the cancellation.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
