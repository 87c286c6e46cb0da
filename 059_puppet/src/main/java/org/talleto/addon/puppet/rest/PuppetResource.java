/*
 * Exposes Puppet repositories over JAX-RS under the root path followed by a repo key. A request
 * for a repo key is routed to a sub-resource whose handler is chosen by repository kind: local
 * repos get a handler over a repo service, while remote and virtual handlers get the Spring
 * context. A POST to reindex checks the manage permission and local-only scope, then asks the
 * Puppet addon to recalculate the index. Each handler receives a fresh request context wrapping
 * the injected headers, request and response.
 */
package org.talleto.addon.puppet.rest;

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
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.puppet.PuppetAddon;
import org.talleto.addon.puppet.PuppetService;
import org.talleto.addon.puppet.helpers.PuppetRepositoryTypeHelper;
import org.talleto.addon.puppet.repo.PuppetPackageWorkContext;
import org.talleto.addon.puppet.repo.PuppetRemoteRepoHandler;
import org.talleto.addon.puppet.repo.PuppetVirtualRepoHandler;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.rest.PuppetSubResource;
import org.jalrenor.repomd.puppet.rest.handler.PuppetLocalRepoHandler;
import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implements the REST API of Puppet built in to Artifactory.
 *
 **/
@SuppressWarnings("unused")
@Component
@Scope("prototype")
@Path(PuppetResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class PuppetResource {
    private static final Logger log = LoggerFactory.getLogger(PuppetResource.class);

    // Filled in by JAX-RS for the current request and read only through createRequestContext.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private PuppetRepositoryTypeHelper typeHelper;
    @Autowired
    private PermissionHelper permissionHelper;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private PuppetService puppetService;
    @Autowired
    private AddonsManager addonsManager;

    /**
     * Handles requests for modules api in a given repository.
     *
     * @param repoKey The key of the repository.
     * @return The handler which is in charge of the request.
     */
    @Path("{" + PuppetResourceConstants.REPO_KEY + "}")
    public PuppetSubResource handle(@PathParam(PuppetResourceConstants.REPO_KEY) String repoKey) {
        // A new work context around the Puppet service is built on every call, though only the
        // local branch uses it.
        PuppetWorkContext puppetWorkContext = new PuppetPackageWorkContext(puppetService);

        PuppetRepoHandler repoResource;
        // Must run before the type checks, so that they only see keys of existing, enabled Puppet
        // repos.
        typeHelper.assertPuppetRepoExistsAndEnabled(repoKey);
        // Kinds are tried in the order local, remote, virtual, and the first match wins.
        if (typeHelper.isLocal(repoKey)) {
            Repo<PuppetWorkContext> repo = new ArtifactoryService(puppetWorkContext, repoKey);
            repoResource = new PuppetLocalRepoHandler(repo, createRequestContext());
        } else if (typeHelper.isRemote(repoKey)) {
            repoResource = new PuppetRemoteRepoHandler(applicationContext, repoKey, createRequestContext());
        } else if (typeHelper.isVirtual(repoKey)) {
            repoResource = new PuppetVirtualRepoHandler(applicationContext, repoKey, createRequestContext());
        } else {//impossible
            // Reached only if a key passes the existence check but matches none of the three
            // kinds. It is logged, then raised as an IllegalStateException.
            log.error("Unsupported puppet repository request for '{}'", repoKey);
            throw new IllegalStateException("Illegal state - repo key is an existing puppet repo but is"
                    + " neither local, remote or virtual");
        }
        // The returned sub-resource handles the rest of the request path against the chosen
        // handler.
        return new PuppetSubResource(repoResource);
    }

    /**
     * Schedules a Puppet index recalculation for the selected local Puppet repo.
     *
     * @return an HTTP 202 response with a message stating that the index recalculation was scheduled
     */
    @POST
    @Path("{" + PuppetResourceConstants.REPO_KEY + "}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam(PuppetResourceConstants.REPO_KEY) String repoKey) {

        // Permission is checked before existence, so a caller without MANAGE is refused even for
        // keys that are not Puppet repos.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);

        typeHelper.assertPuppetRepoExistsAndEnabled(repoKey);

        // Rejects any key that isLocal does not accept, and also any key that isCache reports as a
        // cache, even if isLocal accepted it.
        if (!typeHelper.isLocal(repoKey) || typeHelper.isCache(repoKey)) {
            throw new BadRequestException("Only local Puppet repositories are supported ("
                    + repoKey + " is not a local repository)");
        }

        PuppetAddon puppetAddon = addonsManager.addonByType(PuppetAddon.class);
        puppetAddon.reindexPuppetRepo(repoKey);
        String message = "Index recalculation for puppet repository '" + repoKey + "' scheduled to run";
        // 202 Accepted with a plain-text body, matching the "scheduled" wording of the message.
        return Response.status(202).entity(message).build();
    }

    // Builds a new context on each call from the injected per-request objects, so handle creates
    // exactly one, inside whichever branch runs.
    private PuppetArtifactoryRequestContext createRequestContext() {
        return new PuppetArtifactoryRequestContext(httpHeaders, httpRequest, httpResponse);
    }

}
