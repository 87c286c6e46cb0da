/*
 * Builds plain-text JAX-RS error responses for gem requests: 400 for a bad repository key or a
 * missing query parameter, and 404 for a gem that cannot be found.
 */
package org.talleto.addon.gems.helpers;

import javax.ws.rs.core.Response;

public abstract class GemsResponses {
    public static Response invalidRepository(String repoKey) {
        return Response.status(Response.Status.BAD_REQUEST).entity("Invalid repository " + repoKey).build();
    }

    public static Response missingQueryParam(String queryParamName) {
        return Response.status(Response.Status.BAD_REQUEST).entity("Request is missing param [" +
                queryParamName + "]\n").build();
    }

    public static Response rubygemNotFound(String gemName) {
        return Response.status(Response.Status.NOT_FOUND).entity("This RubyGem could not be found [" +
                gemName + "]\n").build();
    }
}
