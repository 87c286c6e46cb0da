/*
 * Bad-request exception for an invalid release bundle repository, with a fixed message and a fixed
 * reason code that its mapper copies into the response body.
 */
package org.talleto.addon.release.bundle.exception;

import org.talleto.rest.exception.BadRequestException;

public class InvalidReleaseBundleRepoException extends BadRequestException {

    private static final String REASON = "INVALID_RB_REPO";
    private static final String INVALID_RB_MESSAGE = "Invalid release bundle repository";

    public InvalidReleaseBundleRepoException() {
        super(INVALID_RB_MESSAGE);
    }

    public String getReason() {
        return REASON;
    }
}
