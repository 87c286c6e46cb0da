// Stand-in for the server core: collects the outcome (status, messages, errors) of an operation, filled in by callers.
package org.talleto.common;

import java.util.ArrayList;
import java.util.List;

public class MutableStatusHolder {

    private int statusCode = 200;
    private String statusMsg;
    private final List<StatusEntry> errors = new ArrayList<>();
    private final List<StatusEntry> warnings = new ArrayList<>();
    private Throwable exception;

    private boolean activateLogging = true;

    /**
     * Whether errors given with a logger are logged there.
     */
    public void setActivateLogging(boolean activateLogging) {
        this.activateLogging = activateLogging;
    }

    public void error(String message, org.slf4j.Logger logger) {
        error(message, 500);
        if (activateLogging && logger != null) {
            logger.error(message);
        }
    }

    public void status(String message) {
        statusMsg = message;
    }

    private boolean verbose;

    /**
     * Whether debug messages are logged at info level.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * A debug message, logged (at info level when verbose).
     */
    public void debug(String message, org.slf4j.Logger logger) {
        if (logger != null) {
            if (verbose) {
                logger.info(message);
            } else {
                logger.debug(message);
            }
        }
    }

    /**
     * A debug message that also becomes the status, with its code.
     */
    public void setDebug(String message, int statusCode, org.slf4j.Logger logger) {
        this.statusCode = statusCode;
        statusMsg = message;
        debug(message, logger);
    }

    /**
     * The status message with its code, logged.
     */
    public void status(String message, int statusCode, org.slf4j.Logger logger) {
        this.statusCode = statusCode;
        status(message, logger);
    }

    public void status(String message, org.slf4j.Logger logger) {
        status(message);
        if (logger != null) {
            logger.info(message);
        }
    }

    public void error(String message, int statusCode) {
        this.statusCode = statusCode;
        statusMsg = message;
        errors.add(new StatusEntry(statusCode, message));
    }

    public void error(String message, int statusCode, org.slf4j.Logger logger) {
        error(message, statusCode);
        if (logger != null) {
            logger.error(message);
        }
    }

    public void error(String message, Throwable throwable) {
        error(message, 500);
        exception = throwable;
        errors.get(errors.size() - 1).setException(throwable);
    }

    public void error(String message, int statusCode, Throwable throwable, org.slf4j.Logger logger) {
        error(message, statusCode);
        exception = throwable;
        errors.get(errors.size() - 1).setException(throwable);
        if (logger != null) {
            logger.error(message);
        }
    }

    public void error(String message, Throwable throwable, org.slf4j.Logger logger) {
        error(message, 500, throwable, logger);
    }

    /**
     * Logs the warning (the stand-in records errors only).
     */
    public void warn(String message, org.slf4j.Logger logger) {
        warnings.add(new StatusEntry(statusCode, message));
        if (logger != null) {
            logger.warn(message);
        }
    }

    public boolean hasErrors() {
        return isError();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public StatusEntry getLastWarning() {
        return warnings.isEmpty() ? null : warnings.get(warnings.size() - 1);
    }

    public List<StatusEntry> getWarnings() {
        return warnings;
    }

    /**
     * Takes over the other holder's errors, and its status when it has errors.
     */
    public void merge(MutableStatusHolder other) {
        errors.addAll(other.errors);
        if (other.isError()) {
            statusCode = other.statusCode;
            statusMsg = other.statusMsg;
            exception = other.exception;
        }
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

    public StatusEntry getLastError() {
        return errors.isEmpty() ? null : errors.get(errors.size() - 1);
    }

    public List<StatusEntry> getErrors() {
        return errors;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * The error that decides the answer's status: the one with the highest status code (the last one on a tie).
     */
    public StatusEntry getMostImportantErrorStatusCode() {
        StatusEntry result = null;
        for (StatusEntry error : errors) {
            if (result == null || error.getStatusCode() >= result.getStatusCode()) {
                result = error;
            }
        }
        return result;
    }
}
