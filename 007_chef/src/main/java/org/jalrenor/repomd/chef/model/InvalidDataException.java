/*
 * Checked exception for rejected input, carrying a fixed "INVALID_DATA" error code.
 */
package org.jalrenor.repomd.chef.model;

public class InvalidDataException extends Exception {
    private static final String ERROR_CODE = "INVALID_DATA";

    public InvalidDataException(String message) {
        super(message);
    }

    public String getErrorCode() {
        return ERROR_CODE;
    }
}
