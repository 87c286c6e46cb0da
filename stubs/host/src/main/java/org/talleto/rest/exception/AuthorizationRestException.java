// Stand-in for the server core: answers 403 with the message.
package org.talleto.rest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AuthorizationRestException extends WebApplicationException {

    public AuthorizationRestException() {
        this("Forbidden");
    }

    public AuthorizationRestException(String message) {
        super(message, Response.status(403).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
    }
}
