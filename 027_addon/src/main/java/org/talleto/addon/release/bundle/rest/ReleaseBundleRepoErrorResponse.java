/*
 * Adds a free-text reason to the shared error response, which Jackson writes as an extra JSON
 * field beside the status and message given to the parent.
 */
package org.talleto.addon.release.bundle.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NoArgsConstructor;

import org.talleto.rest.ErrorResponse;

/**
 * Error response for release bundle repository errors, carrying a textual reason.
 */
@NoArgsConstructor
public class ReleaseBundleRepoErrorResponse extends ErrorResponse {

    /**
     * Null when built through the no-argument constructor.
     */
    @JsonProperty
    private String reason;

    public ReleaseBundleRepoErrorResponse(int status, String msg, String reason) {
        super(status,msg);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
