/*
 * Already-exists exception for a release bundle that records why it clashes: the bundle was
 * already completed, or its signatures do not match. The message is always the same.
 */
package org.talleto.addon.release.bundle.exception;

import org.talleto.util.AlreadyExistsException;

public class ReleaseBundleAlreadyExistsException extends AlreadyExistsException {

    public enum Reason {
        ALREADY_COMPLETED,
        UNMATCHING_SIGNATURES
    }

    private final Reason reason;

    private static final String ALREADY_EXIST_MESSAGE = "Bundle already exists";

    public ReleaseBundleAlreadyExistsException(Reason reason) {
        super(ALREADY_EXIST_MESSAGE);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
