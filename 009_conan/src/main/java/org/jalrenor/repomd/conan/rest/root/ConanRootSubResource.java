/*
 * Answers a ping on this sub-resource for callers in the admin or user role. The root handler's
 * ping is handed to the version-headers decorator, and whatever response the decorator builds is
 * returned.
 */
package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

@RolesAllowed({"admin", "user"})
public class ConanRootSubResource {

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanRootHandler rootHandler;

    public ConanRootSubResource(@Nonnull ConanRootHandler rootHandler,
                                @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.rootHandler = rootHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Path("ping")
    public Response ping() {
        // The handler's ping is passed as a method reference, not as its result, so the
        // decorator's handle decides how it is used.
        return versionResponseDecorator.handle(rootHandler::ping);
    }

}
