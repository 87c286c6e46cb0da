// Stand-in for the server core: a REST call refused for its credentials (answered 401 with the message).
package org.talleto.rest.common.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class UnauthorizedException extends WebApplicationException {

    public UnauthorizedException(String message) {
        super(message, Response.status(401).entity(message).type("text/plain").build());
    }
}
