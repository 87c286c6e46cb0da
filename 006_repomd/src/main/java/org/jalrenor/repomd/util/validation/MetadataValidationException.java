package org.jalrenor.repomd.util.validation;

/**
 * A package's metadata breaks a rule of its format; the message says which.
 */
public class MetadataValidationException extends Exception {

    public MetadataValidationException(String message) {
        super(message);
    }
}
