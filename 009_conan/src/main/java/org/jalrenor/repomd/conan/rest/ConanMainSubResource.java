/*
 * Routes one repository's Conan v1 endpoints to JAX-RS sub-resources, limited to the admin and
 * user roles. Each locator method asks the factory for a new handler and wraps it in a new
 * sub-resource. All of them except files share the decorator that adds the Conan headers to
 * responses.
 */
package org.jalrenor.repomd.conan.rest;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.conans.ConanSubResource;
import org.jalrenor.repomd.conan.rest.root.ConanRootSubResource;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownSubResource;
import org.jalrenor.repomd.conan.rest.users.ConanUsersSubResource;

/**
 * The Conan v1 API of one repository: ping, users, conans (recipes and packages) and files.
 */
@RolesAllowed({"admin", "user"})
public class ConanMainSubResource {

    private final ConanHandlerFactory handlerFactory;
    // Built once from the request headers, so a decorator and its sub-resources serve a single
    // request.
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    public ConanMainSubResource(@Nonnull ConanHandlerFactory handlerFactory, HttpHeaders requestHeaders) {
        this.handlerFactory = handlerFactory;
        this.versionResponseDecorator = new ConanVersionHeadersResponseDecorator(requestHeaders);
    }

    @GET
    @Path("ping")
    public Response ping() {
        // Ping is served here as a GET, not through a locator. The root sub-resource applies the
        // decorator to the handler's answer.
        return new ConanRootSubResource(handlerFactory.createConanRootHandler(), versionResponseDecorator).ping();
    }

    @Path("users")
    public ConanUsersSubResource users() {
        // Returns a sub-resource locator; JAX-RS matches the rest of the path against the returned
        // object.
        return new ConanUsersSubResource(handlerFactory.createConanUsersHandler(), versionResponseDecorator);
    }

    @Path("conans")
    public ConanSubResource conans() {
        return new ConanSubResource(handlerFactory.createConanHandler(), versionResponseDecorator);
    }

    @Path("files")
    public ConanUpDownSubResource files() {
        // This is the only sub-resource built without the decorator, so upload and download
        // answers carry no Conan version headers from here.
        return new ConanUpDownSubResource(handlerFactory.createConanUpDownHandler());
    }
}
