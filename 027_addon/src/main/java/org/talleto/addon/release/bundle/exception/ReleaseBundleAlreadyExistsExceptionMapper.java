/*
 * JAX-RS provider that maps a release bundle already-exists exception to a 409 Conflict JSON
 * response. The body is built from the status code, the fixed message and the reason enum value.
 */
package org.talleto.addon.release.bundle.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.talleto.addon.release.bundle.rest.ReleaseBundleErrorResponse;

import static javax.ws.rs.core.Response.Status.CONFLICT;

@Provider
public class ReleaseBundleAlreadyExistsExceptionMapper implements ExceptionMapper<ReleaseBundleAlreadyExistsException> {
    @Override
    public Response toResponse(ReleaseBundleAlreadyExistsException e) {
        ReleaseBundleErrorResponse dto = new ReleaseBundleErrorResponse(CONFLICT.getStatusCode(), e.getMessage(),
                e.getReason());
        return Response.status(CONFLICT).type(MediaType.APPLICATION_JSON).entity(dto).build();
    }
}
