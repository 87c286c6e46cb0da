/*
 * Entry point for the CocoaPods REST API under the 'pods' root. The repository key in the path
 * picks the local or the remote handler. The request then goes to a new CocoaPodsSubResource that
 * carries the key, that handler and a context built from the injected servlet request, response
 * and headers. A separate POST on the key's 'reindex' path checks manage permission and then hands
 * an asynchronous reindex to the CocoaPods addon. Spring prototype scope makes each lookup create
 * a new instance rather than share one singleton.
 */
package org.talleto.addon.cocoapods.rest.resource;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cocoapods.CocoaPodsAddon;
import org.talleto.addon.cocoapods.helpers.CocoaPodsRepositoryTypeHelper;
import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsLocalRepoHandler;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsRemoteRepoHandler;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsRepoHandler;
import org.talleto.api.context.ContextHelper;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The main REST resource for CocoaPods.
 */
@Component
@Scope("prototype")
@Path(CocoaPodsResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class CocoaPodsResource {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsResource.class);

    @SuppressWarnings("unused")
    @Context
    private HttpServletRequest httpRequest;

    @SuppressWarnings("unused")
    @Context
    private HttpServletResponse httpResponse;

    @SuppressWarnings("unused")
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private CocoaPodsLocalRepoHandler localRepoHandler;

    @Autowired
    private CocoaPodsRemoteRepoHandler remoteRepoHandler;

    @Autowired
    private PermissionHelper permissionHelper;

    @Autowired
    private CocoaPodsRepositoryTypeHelper typeHelper;

    // Sub-resource locator: it has no HTTP method annotation, so JAX-RS calls it for paths below
    // the key and continues matching on the object it returns.
    @Path(value = "{" + CocoaPodsResourceConstants.REPO_KEY + "}")
    public CocoaPodsSubResource handle(
            @PathParam(value = CocoaPodsResourceConstants.REPO_KEY) String repoKey) {
        CocoaPodsRepoHandler handler;
        // Local is tested before remote, so a key reported as both gets the local handler.
        if (typeHelper.isLocal(repoKey)) {
            handler = localRepoHandler;
        } else if (typeHelper.isRemote(repoKey)) {
            handler = remoteRepoHandler;
        } else {
            log.error("Unsupported CocoaPods repository request for '{}'", repoKey);
            // With null there is no object for JAX-RS to continue matching on, so no CocoaPods
            // route serves this key.
            return null;
        }
        // A new context is built on every call, capturing the servlet objects injected into this
        // instance.
        return new CocoaPodsSubResource(repoKey, handler, createContext());
    }

    /**
     * Used by the REST API to trigger a reindex of a cocoapods
     * repository.<br/>
     * The operation is performed asynchronously.
     *
     * @param repoKey Repository key to reindex.
     * @return Result of scheduling the reindex task.
     */
    @POST
    @Path("{" + CocoaPodsResourceConstants.REPO_KEY + "}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam(value = CocoaPodsResourceConstants.REPO_KEY) String repoKey) {
        // Runs before the addon is looked up, so the reindex is scheduled only after this check
        // returns.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        CocoaPodsAddon addon = addonsManager.addonByType(CocoaPodsAddon.class);
        // Only schedules the work; the text response is returned without waiting for the reindex
        // to finish.
        addon.reindexAsync(repoKey);
        return Response.ok().entity("Reindex of CocoaPods repo " + repoKey + " was scheduled to run.").build();
    }

    // Bundles the three @Context-injected objects so that handlers can reach them, for example the
    // headers that the tag and branch downloads pass on.
    private CocoaPodsRequestContext createContext() {
        return CocoaPodsRequestContext.builder()
                .httpRequest(httpRequest).httpResponse(httpResponse).httpHeaders(httpHeaders)
                .build();
    }

}
