/*
 * Exposes the Composer REST endpoints under the composer root. Paths that start with a repository
 * key go to a sub-resource, which pairs a repo context, the remote or local handler chosen by
 * repository type, and the injected servlet request, response and headers. A POST to the reindex
 * path first checks that the key names a usable local Composer repository and that the caller has
 * manage permission. It then asks the Composer addon to recalculate all metadata, with the async
 * flag passed through.
 */
package org.talleto.addon.composer.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.composer.ComposerAddon;
import org.talleto.addon.composer.helpers.ComposerRepoTypeHelper;
import org.talleto.addon.composer.repo.ComposerLocalRepoHandler;
import org.talleto.addon.composer.repo.ComposerRemoteRepoHandler;
import org.talleto.addon.composer.repomd.ComposerWorkContextImpl;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.rest.ComposerRequestContext;
import org.jalrenor.repomd.composer.rest.ComposerSubResource;
import org.jalrenor.repomd.composer.rest.handler.ComposerRepoHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Composer REST API implementation
 */
@Component
@Scope("prototype")
@Path(ComposerResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class ComposerResource {

    // Filled by JAX-RS @Context injection, then handed on to both the work context and the request
    // context built below.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private ComposerRepoTypeHelper typeHelper;

    @Autowired
    private ComposerRemoteRepoHandler remoteHandler;

    @Autowired
    private ComposerLocalRepoHandler localHandler;

    @Autowired
    private PermissionHelper permissionHelper;

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private InternalRepositoryService repoService;

    // Sub-resource locator: it has no HTTP method annotation, so JAX-RS dispatches the rest of the
    // path to the object it returns.
    @Path("{" + ComposerResourceConstants.REPO_KEY + "}")
    public ComposerSubResource handle(@PathParam(ComposerResourceConstants.REPO_KEY) String repoKey) {
        // We need to assign the correct handler to the resource.
        ComposerRepoHandler handler;
        // Remote is tested before local, so a key that both helpers accept gets the remote
        // handler. A key that neither accepts ends in 404, not 400.
        if (typeHelper.isRemote(repoKey)) {
            handler = remoteHandler;
        } else if (typeHelper.isLocal(repoKey)) {
            handler = localHandler;
        } else {
            throw new NotFoundException("Unsupported composer repository request for '" + repoKey + "'");
        }
        return new ComposerSubResource(createComposerRepoContext(repoKey), handler, createRequestContext());
    }

    /**
     * Re-calculate the metadata for the repository
     */
    @POST
    @Path("{" + ComposerResourceConstants.REPO_KEY + "}/reindex")
    @Produces("text/plain")
    public void index(@PathParam(ComposerResourceConstants.REPO_KEY) String repoKey, @QueryParam(ComposerResourceConstants.PARAM_ASYNC) int async) {
        // Validation runs before the permission check, so a blank, unknown, blacked-out or
        // non-Composer key is rejected with 400 or 404 whatever the caller's rights.
        verifyValidRepository(repoKey);
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        // Only async=1 gives true. An absent parameter binds to the int default 0, so it passes
        // false, as do async=2 and every other value.
        boolean indexAsync = async == 1;
        ComposerAddon composerAddon = addonsManager.addonByType(ComposerAddon.class);
        composerAddon.recalculateAll(repoKey, indexAsync);
    }

    private void verifyValidRepository(String repoKey) {
        // Blank keys are rejected first, so the repository lookups below never receive them.
        if (StringUtils.isBlank(repoKey)) {
            throw new BadRequestException("Missing repository. This operation cannot be performed without a " +
                    "repository key.");
        }

        // Only local descriptors count here. A null result is split below into 400 for an existing
        // non-local repository and 404 for a key that matches nothing.
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(repoKey);

        //We had no such local repository.
        if (descriptor == null) {
            //Check if it exists as another repository type
            if (repoService.repositoryByKey(repoKey) != null) {
                throw new BadRequestException("This operation can only be performed on local repositories.");
            } else {
                throw new NotFoundException("No local repository found: " + repoKey);
            }
        }

        // Blacked-out is checked before type, so a blacked-out repository of another type is
        // reported as blacked out.
        if (descriptor.isBlackedOut()) {
            throw new BadRequestException("Repository '" + repoKey + "' is blacked out.");
        }

        if (!descriptor.getType().equals(RepoType.Composer)) {
            throw new BadRequestException("Repository '" + repoKey + "' doesn't handle composer requests.");
        }
    }

    // Builds the Repo view from a RepoPath made from the key alone. The work context gets this
    // request, so its base URL follows the caller's address.
    private Repo createComposerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        ComposerWorkContextImpl composerPacakgeWorkContext = new ComposerWorkContextImpl(repoPath, httpRequest);
        return new ArtifactoryService(composerPacakgeWorkContext, repoKey);
    }

    // Assigns the three injected servlet objects by reference to a new context, which the
    // sub-resource then uses.
    private ComposerRequestContext createRequestContext() {
        ComposerRequestContext requestContext = new ComposerRequestContext();
        requestContext.httpRequest = httpRequest;
        requestContext.httpResponse = httpResponse;
        requestContext.httpHeaders = httpHeaders;
        return requestContext;
    }
}
