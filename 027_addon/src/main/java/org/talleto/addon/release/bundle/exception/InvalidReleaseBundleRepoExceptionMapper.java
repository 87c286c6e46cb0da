/*
 * JAX-RS provider that turns an invalid release bundle repository exception into a 400 JSON
 * response. Its body holds the status code, the exception's message and its reason code.
 */
package org.talleto.addon.release.bundle.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.talleto.addon.release.bundle.rest.ReleaseBundleRepoErrorResponse;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

@Provider
public class InvalidReleaseBundleRepoExceptionMapper implements ExceptionMapper<InvalidReleaseBundleRepoException> {
    @Override
    public Response toResponse(InvalidReleaseBundleRepoException e) {
        ReleaseBundleRepoErrorResponse dto = new ReleaseBundleRepoErrorResponse(BAD_REQUEST.getStatusCode(), e.getMessage(),
                e.getReason());
        return Response.status(BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(dto).build();
    }
}
