package org.jalrenor.repomd.vagrant.rest;

import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.repomd.vagrant.BoxModelProvider;
import org.jalrenor.repomd.vagrant.model.Box;

/**
 * The box metadata of one repository, as `vagrant box add/update` asks for it: GET answers the box's JSON (name,
 * versions, providers with their download URLs), HEAD whether it exists. Matrix parameters at the end of the
 * path (".../name;a=1;b=2") narrow the boxes down by their properties.
 */
public class VagrantSubResource {

    private final BoxModelProvider boxModelProvider;
    private final BoxHeadHandler boxHeadHandler;

    public VagrantSubResource(BoxModelProvider boxModelProvider, BoxHeadHandler boxHeadHandler) {
        this.boxModelProvider = boxModelProvider;
        this.boxHeadHandler = boxHeadHandler;
    }

    @GET
    @Path("{box: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBox(@PathParam("box") String box, @Context UriInfo uriInfo) {
        Box model = boxModelProvider.provide(box, properties(uriInfo));
        if (model.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON)
                    .entity(Collections.singletonMap("errors",
                            Collections.singletonList("Box '" + box + "' not found")))
                    .build();
        }
        return Response.ok(model, MediaType.APPLICATION_JSON).build();
    }

    /**
     * The client takes the URL for box metadata (not a .box file) when HEAD answers JSON.
     */
    @HEAD
    @Path("{box: .+}")
    public Response headBox(@PathParam("box") String box, @Context UriInfo uriInfo) {
        Response response = boxHeadHandler.head(box, properties(uriInfo));
        return Response.fromResponse(response).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * The matrix parameters of the request's path, without the leading ';' (the path parameter has none).
     */
    private static String properties(UriInfo uriInfo) {
        String path = uriInfo.getPath();
        int semicolon = path.indexOf(';');
        return semicolon < 0 ? null : path.substring(semicolon + 1);
    }
}
