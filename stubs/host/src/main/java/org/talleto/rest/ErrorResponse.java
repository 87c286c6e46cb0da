// Stand-in for the server core: the JSON body of a REST error ({"errors":[{"status":..,"message":..}]}).
package org.talleto.rest;

import java.util.ArrayList;
import java.util.List;

public class ErrorResponse {

    private final List<Error> errors = new ArrayList<>();

    public ErrorResponse() {
    }

    public ErrorResponse(int status, String message) {
        errors.add(new Error(status, message));
    }

    public List<Error> getErrors() {
        return errors;
    }

    public static class Error {
        private final int status;
        private final String message;

        public Error(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }
}
