package org.talleto.addon.cocoapods.rest.resource;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles specs/pkg
 */
@RolesAllowed({"admin", "user"})
public class CocoaPodsRegistrySubResource {
    // Reached through the "index" path of CocoaPodsSubResource, sharing its repo key, handler and
    // context.
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsRegistrySubResource.class);

    private final CocoaPodsRepoHandler handler;
    private final String repoKey;
    private final CocoaPodsRequestContext context;

    public CocoaPodsRegistrySubResource(String repoKey, CocoaPodsRepoHandler handler, CocoaPodsRequestContext context) {
        this.repoKey = repoKey;
        this.handler = handler;
        this.context = context;
    }

    /**
     * This function generates the cocoapods repository's index file and returns it's content.
     *
     * @param doNotModifyIndex Indicates if the index should be served without being rewritten.
     * @return Repository index of this CocoaPods repository.
     */
    @GET
    @Path(CocoaPodsResourceConstants.PATH_FETCH_INDEX)
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchIndex(@QueryParam("doNotModifyIndex") boolean doNotModifyIndex) {
        log.debug("Serving index in mode {} for repo {}", doNotModifyIndex ? "unmodified" : "modified", repoKey);
        // The flag is inverted here, because the handler takes "rewrite the index". A missing
        // query parameter binds to false, so by default the modified index is served.
        return handler.fetchIndex(repoKey, context, !doNotModifyIndex);
    }

    /**
     * This function handles the 'pod repo push' command, which results with a single entry in the index.
     *
     * @param name    The name of the pod
     * @param version The version of the pod
     * @return Result of pushing the spec into the index.
     */
    @PUT
    @Path(CocoaPodsResourceConstants.PATH_PUSH_INDEX + "/{specName}/{specVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pushToIndex(@PathParam("specName") String name,
                                @PathParam("specVersion") String version) {
        // Both template variables match a single path segment, so a name or version containing '/'
        // does not reach this method.
        return handler.pushToIndex(repoKey, name, version, context);
    }

    /**
     * Return and modified JSON with platform string for specific pod
     *
     * @param name    Pod's name
     * @param version Pod's version
     */
    @POST
    @Path(CocoaPodsResourceConstants.PATH_MODIFY_INDEX + "/{specName}/{specVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getModifiedJson(@PathParam("specName") String name,
                                    @PathParam("specVersion") String version, String podspecContent) {
        // The unannotated podspecContent parameter receives the raw request body.
        return handler.getModifiedJson(repoKey, name, version, podspecContent, context);
    }

}
