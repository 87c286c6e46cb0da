package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Answers a Conan client's ping: the server is there (the version headers are added by the decorator).
 */
public class LocalRootConanHandler implements ConanRootHandler {
    @Nonnull
    @Override
    public Response ping() {
        return Response.ok().build();
    }
}
