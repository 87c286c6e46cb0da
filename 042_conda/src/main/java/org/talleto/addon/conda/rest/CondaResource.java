/*
 * Serves the JAX-RS "conda" path in two ways. handle picks a request handler by the repository's
 * kind (local or cache, remote, virtual) and wraps it with a repository and a per-request context
 * in a CondaSubResource, which serves the rest of the URL. reindex checks MANAGE permission, then
 * hands the work to CondaAddon. It returns 202 when asked to run asynchronously and 200 once a
 * synchronous run returns.
 */
package org.talleto.addon.conda.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.conda.CondaAddon;
import org.talleto.addon.conda.repo.CondaRemoteRepositoryHandler;
import org.talleto.addon.conda.repo.CondaVirtualRepositoryHandler;
import org.talleto.addon.conda.repomd.CondaArtifactoryService;
import org.talleto.addon.conda.repomd.CondaPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;
import org.jalrenor.repomd.conda.rest.CondaSubResource;
import org.jalrenor.repomd.conda.rest.handler.CondaLocalRepositoryHandler;
import org.jalrenor.repomd.conda.rest.handler.CondaRepositoryHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Conda endpoints.
 */
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Path("conda")
@RolesAllowed({"admin", "user"})
public class CondaResource {

    // Used only to log a repository key that no type check accepts.
    private static final Logger log = LoggerFactory.getLogger(CondaResource.class);

    private CondaRepositoryTypeHelper typeHelper;
    private PermissionHelper permissionHelper;
    private AddonsManager addonsManager;

    // The JAX-RS runtime fills these request-bound fields; handle passes both into
    // CondaRequestContext.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    public CondaResource(
            CondaRepositoryTypeHelper typeHelper,
            PermissionHelper permissionHelper,
            AddonsManager addonsManager) {
        this.permissionHelper = permissionHelper;
        this.typeHelper = typeHelper;
        this.addonsManager = addonsManager;
    }

    /**
     * Handle requests to the various Conda namespaces.
     */
    @Path("{repoKey}")
    public CondaSubResource handle(@PathParam("repoKey") String repoKey) {
        // The repository object is built before the type checks, so a key that is then rejected
        // still gets a RepoPath and work context first.
        Repo<CondaWorkContext> repo = createCondaRepo(repoKey);
        CondaRepositoryHandler handler;
        // The checks run in this order and the first that returns true decides, so a key
        // satisfying more than one check gets the earlier handler.
        if (typeHelper.isLocalOrCache(repoKey)) {
            // handle local request
            handler = new CondaLocalRepositoryHandler();
        } else if (typeHelper.isRemote(repoKey)) {
            // handle remote request
            handler = new CondaRemoteRepositoryHandler();
        } else if (typeHelper.isVirtual(repoKey)) {
            // handle virtual request
            InternalRepositoryService internalRepositoryService =
                    ContextHelper.get().beanForType(InternalRepositoryService.class);
            handler = new CondaVirtualRepositoryHandler(internalRepositoryService);
        } else {
            // Reached when all three helper checks return false for the key.
            String errorMessage = "Unsupported Conda repository request for " + repoKey;
            log.error(errorMessage, repoKey);
            throw new IllegalStateException(errorMessage);
        }
        // Each call builds a new handler and request context, so no request state is shared
        // between calls.
        return new CondaSubResource(handler, repo, new CondaRequestContext(httpRequest, httpHeaders));
    }

    @POST
    @Path("{repoKey}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam("repoKey") String repoKey, @QueryParam("async") boolean async) {
        // The MANAGE check runs before the addon lookup and the reindex call.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);

        CondaAddon condaAddon = addonsManager.addonByType(CondaAddon.class);
        // The async flag comes from the query string; a missing "async" binds to false for a
        // primitive boolean, so POST conda/myrepo/reindex runs synchronously and returns 200,
        // while ?async=true returns 202.
        condaAddon.reindexRepository(repoKey, async);
        if (async) {
            String message = "Conda reindex calculation for repository '" + repoKey + "' accepted.";
            return Response.status(HttpStatus.SC_ACCEPTED).entity(message).build();
        } else {
            String message = "Conda reindex calculation for repository '" + repoKey + "' finished.";
            return Response.status(HttpStatus.SC_OK).entity(message).build();
        }
    }

    // Builds the repository from the key alone, rooted at the repository's top path; handle relies
    // on it for every request.
    public Repo<CondaWorkContext> createCondaRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        CondaWorkContext condaWorkContext = new CondaPackageWorkContext(repoPath);
        return new CondaArtifactoryService(condaWorkContext, repoKey);
    }
}
