/*
 * Adds a reason, typed by the Reason type nested in the already-exists exception, to the shared
 * error response; Jackson writes it as an extra JSON field beside the status and message passed to
 * the parent.
 */
package org.talleto.addon.release.bundle.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NoArgsConstructor;

import org.talleto.addon.release.bundle.exception.ReleaseBundleAlreadyExistsException;
import org.talleto.rest.ErrorResponse;

/**
 * Error response for Release Bundle API.
 */
@NoArgsConstructor
public class ReleaseBundleErrorResponse extends ErrorResponse {

    /**
     * Serialized straight from the private field, with no setter; the no-argument constructor
     * leaves it null.
     */
    @JsonProperty
    private ReleaseBundleAlreadyExistsException.Reason reason;

    public ReleaseBundleErrorResponse(int status, String msg, ReleaseBundleAlreadyExistsException.Reason reason) {
        super(status,msg);
        this.reason = reason;
    }

    public ReleaseBundleAlreadyExistsException.Reason getReason() {
        return reason;
    }
}
