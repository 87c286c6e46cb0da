// Stand-in for the server core: a value that breaks a validation rule.
package org.talleto.exception;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
