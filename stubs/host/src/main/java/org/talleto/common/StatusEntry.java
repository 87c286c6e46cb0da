// Stand-in for the server core: one error or warning of a status holder.
package org.talleto.common;

public class StatusEntry {
    private final int statusCode;
    private final String message;
    private Throwable exception;

    public StatusEntry(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }

    void setException(Throwable exception) {
        this.exception = exception;
    }
}
