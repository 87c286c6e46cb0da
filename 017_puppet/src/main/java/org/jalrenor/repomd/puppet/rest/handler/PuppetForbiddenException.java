package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;

/**
 * Files of the name are in the repository but the caller may read none of them; answers 403.
 */
public class PuppetForbiddenException extends Exception {

    public PuppetForbiddenException(String filename) {
        super("Not permitted to read puppet file '" + filename + "'");
    }

    public Response getResponse() {
        return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorResponseModel(getMessage())).build();
    }
}
