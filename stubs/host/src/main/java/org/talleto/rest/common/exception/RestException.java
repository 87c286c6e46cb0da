// Stand-in for the server core: a REST error that answers with its status and message.
package org.talleto.rest.common.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RestException extends WebApplicationException {

    public RestException(int status, String message) {
        super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
    }

    public RestException(String message) {
        this(500, message);
    }

    public int getStatusCode() {
        return getResponse().getStatus();
    }
}
