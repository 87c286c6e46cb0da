// Stand-in for the server core: collects the outcome (status, messages, errors) of an operation.
package org.talleto.api.common;

import java.util.ArrayList;
import java.util.List;

public class BasicStatusHolder {

    private int statusCode = 200;
    private String statusMsg;
    private final List<String> errors = new ArrayList<>();
    private Throwable exception;

    public void status(String message) {
        statusMsg = message;
    }

    public void error(String message, int statusCode) {
        this.statusCode = statusCode;
        statusMsg = message;
        errors.add(message);
    }

    public void error(String message, Throwable throwable) {
        error(message, 500);
        exception = throwable;
    }

    public boolean isError() {
        return !errors.isEmpty();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public String getLastError() {
        return errors.isEmpty() ? null : errors.get(errors.size() - 1);
    }

    public List<String> getErrors() {
        return errors;
    }

    public Throwable getException() {
        return exception;
    }
}
