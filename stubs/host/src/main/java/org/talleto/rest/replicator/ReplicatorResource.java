// Stand-in for the server core: the replicator's REST routes under /api/replicator (admins only): POST register,
// GET the registered replicator, GET externalUrl, POST config (writes the bundled replicator's settings file again).
package org.talleto.rest.replicator;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replicator.ReplicatorAddon;
import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
@Path("replicator")
public class ReplicatorResource {

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AuthorizationService authorizationService;

    @POST
    @Path("register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(ReplicatorRegistrationRequest request) {
        assertAdmin();
        return Response.ok(addonsManager.addonByType(ReplicatorAddon.class).register(request)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response details() {
        assertAdmin();
        ReplicatorDetails details = addonsManager.addonByType(ReplicatorAddon.class).getReplicatorDetails();
        return details == null ? Response.status(404).entity("No replicator is registered")
                .type(MediaType.TEXT_PLAIN).build() : Response.ok(details).build();
    }

    @GET
    @Path("externalUrl")
    @Produces(MediaType.TEXT_PLAIN)
    public Response externalUrl() {
        assertAdmin();
        String url = addonsManager.addonByType(ReplicatorAddon.class).getExternalUrl();
        return url == null ? Response.status(404).entity("No replicator is registered").build() : Response.ok(url).build();
    }

    @POST
    @Path("config")
    public Response recreateConfigFile() throws IOException {
        assertAdmin();
        addonsManager.addonByType(ReplicatorAddon.class).reCreateReplicatorConfigFile();
        return Response.noContent().build();
    }

    private void assertAdmin() {
        if (!authorizationService.isAdmin()) {
            throw new ForbiddenWebAppException("Only an admin may manage the replicator");
        }
    }
}
