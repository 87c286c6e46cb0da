/*
 * Unchecked exception raised when a CRAN PACKAGES index cannot be parsed or metadata cannot be
 * serialized.
 */
package org.jalrenor.repomd.cran.exception;

public class CranParsingException extends RuntimeException {
    public CranParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public CranParsingException(String message) {
        super(message);
    }
}
