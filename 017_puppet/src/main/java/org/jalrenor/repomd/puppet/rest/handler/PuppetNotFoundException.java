/*
 * Signals a missing Puppet file and turns itself into a 404 JSON response. The body lists the
 * exception message, built from the file name, as its single error.
 */
package org.jalrenor.repomd.puppet.rest.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;

/**
 * No file of the name is in the repository; answers 404.
 */
public class PuppetNotFoundException extends Exception {

    public PuppetNotFoundException(String filename) {
        super("Puppet file '" + filename + "' not found");
    }

    public Response getResponse() {
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorResponseModel(getMessage())).build();
    }
}
