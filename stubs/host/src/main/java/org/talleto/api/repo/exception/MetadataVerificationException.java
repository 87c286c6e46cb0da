// Stand-in for the server core: the metadata of an item failed verification (answered with 409).
package org.talleto.api.repo.exception;

import java.io.IOException;

public class MetadataVerificationException extends IOException {

    public MetadataVerificationException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return 409;
    }
}
