/*
 * Exposes two GET endpoints, check_credentials and authenticate, which only callers holding the
 * admin or user role may reach. Each endpoint hands a call on ConanUsersHandler to the version
 * headers decorator, which runs it and builds the Response.
 */
package org.jalrenor.repomd.conan.rest.users;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

@RolesAllowed({"admin", "user"})
public class ConanUsersSubResource {

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanUsersHandler conanHandler;

    public ConanUsersSubResource(@Nonnull ConanUsersHandler conanHandler, @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.conanHandler = conanHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Path("check_credentials")
    public Response checkCredentials() {
        // The handler call is wrapped in a lambda so that the decorator decides when to run it and
        // shapes its result.
        return versionResponseDecorator.handle(() -> conanHandler.checkCredentials());
    }


    @GET
    @Path("authenticate")
    public Response authenticate() {
        return versionResponseDecorator.handle(() -> conanHandler.authenticate());
    }
}
