// Stand-in for the server core: the security REST API (/api/security/{users|groups|permissions}[/{name}]), served by
// the security REST add-on that addonByType gives.
package org.talleto.rest.resource.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.SecurityResourceAddon;

@Component
@Path("security")
public class SecurityResource {

    @Autowired
    private AddonsManager addonsManager;

    @Context
    private HttpServletRequest request;

    private SecurityResourceAddon addon() {
        return addonsManager.addonByType(SecurityResourceAddon.class);
    }

    @GET
    @Path("{entityType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSecurityEntities(@PathParam("entityType") String entityType) throws IOException {
        return addon().getSecurityEntities(request, entityType);
    }

    @GET
    @Path("{entityType}/{entityKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSecurityEntity(@PathParam("entityType") String entityType,
            @PathParam("entityKey") String entityKey, @QueryParam("includeUsers") boolean includeUsers) {
        return addon().getSecurityEntity(entityType, entityKey, includeUsers);
    }

    @PUT
    @Path("{entityType}/{entityKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createOrReplaceSecurityEntity(@PathParam("entityType") String entityType,
            @PathParam("entityKey") String entityKey) throws IOException {
        return addon().createOrReplaceSecurityEntity(entityType, entityKey, request);
    }

    @POST
    @Path("{entityType}/{entityKey}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateSecurityEntity(@PathParam("entityType") String entityType,
            @PathParam("entityKey") String entityKey) throws IOException {
        return addon().updateSecurityEntity(entityType, entityKey, request);
    }

    @DELETE
    @Path("{entityType}/{entityKey}")
    public Response deleteSecurityEntity(@PathParam("entityType") String entityType,
            @PathParam("entityKey") String entityKey) {
        return addon().deleteSecurityEntity(entityType, entityKey);
    }
}
