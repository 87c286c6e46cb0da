/*
 * Routes GET and PUT on any non-empty remaining path to the up/down handler's download and upload,
 * for callers in the admin or user role. On PUT the request body reaches upload as a raw stream.
 */
package org.jalrenor.repomd.conan.rest.updown;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@RolesAllowed({"admin", "user"})
public class ConanUpDownSubResource {

    private final ConanUpDownHandler conanUpDownHandler;

    public ConanUpDownSubResource(@Nonnull ConanUpDownHandler conanHandler) {
        this.conanUpDownHandler = conanHandler;
    }

    // The pattern .+ lets the path span several slash-separated segments.
    @GET
    @Path("{path: .+}")
    public Response download(@PathParam("path") String path) {
        return conanUpDownHandler.download(path);
    }

    @PUT
    @Path("{path: .+}")
    public Response upload(@PathParam("path") String path, InputStream content) {
        return conanUpDownHandler.upload(path, content);
    }
}
