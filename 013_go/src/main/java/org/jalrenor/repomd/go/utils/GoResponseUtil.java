/*
 * Builds fixed JAX-RS responses: three 400 errors that share one JSON body prefix, a 404 JSON
 * error, and a 200 response whose body is a go.mod holding only a module line.
 */
package org.jalrenor.repomd.go.utils;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class GoResponseUtil {

    /**
     * Left open on purpose: each caller appends its reason text plus the closing quote and brace,
     * which together form a complete JSON object.
     */
    private static final String ERROR_BAD_REQUEST = "{\"error\": \"bad request\", \"reason\": \"";

    public static Response missingHeadersResponse() {
        // Unlike the 404 response below, the three 400 responses set no media type.
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ERROR_BAD_REQUEST + "mod file or version headers missing\"}")
                .build();
    }

    public static Response noModulePathResponse() {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ERROR_BAD_REQUEST + "bad mod file. doesn't contain module path\"}")
                .build();
    }

    public static Response deployErrorResponse() {
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ERROR_BAD_REQUEST + "Payload could not be retrieved from request\"}")
                .build();
    }

    public static Response notFoundResponse() {
        return Response
                .status(Response.Status.NOT_FOUND)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                .build();
    }

    public static Response defaultGoModResponse(final String projectName) {
        // The body is for example "module github.com/Foo\n"; projectName is inserted exactly as
        // given.
        return Response.ok().entity("module " + projectName + "\n").build();
    }
}
