package org.talleto.addon.sso.oauth;

import javax.ws.rs.core.Response;

/**
 * A failure of an OAuth call that is answered with its HTTP status and the status' reason phrase.
 */
public class HTTPException extends RuntimeException {

    private final int status;

    public HTTPException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusPhrase() {
        Response.Status known = Response.Status.fromStatusCode(status);
        return known != null ? known.getReasonPhrase() : String.valueOf(status);
    }
}
