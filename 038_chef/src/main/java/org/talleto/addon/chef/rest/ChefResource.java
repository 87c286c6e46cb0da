/*
 * Routes Chef requests under /chef/{repoKey} and triggers index recalculation. handle picks a
 * local, remote or virtual handler from the key's repository kind. It then builds an AQL-backed
 * cookbooks provider and a work context around the same key, and returns a ChefSubResource that
 * answers the rest of the path. index checks the key and the caller's MANAGE permission, then asks
 * the Chef addon for a synchronous or scheduled recalculation. The bean is prototype-scoped, so
 * each request gets its own instance with its own injected servlet request, response and headers.
 */
package org.talleto.addon.chef.rest;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.chef.ChefAddon;
import org.talleto.addon.chef.ChefService;
import org.talleto.addon.chef.repo.AqlCookbooksProvider;
import org.talleto.addon.chef.repo.ChefLocalAdapter;
import org.talleto.addon.chef.repo.ChefPackageWorkContext;
import org.talleto.addon.chef.repo.ChefRemoteRepoHandler;
import org.talleto.addon.chef.repo.ChefVirtualRepoHandler;
import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;
import org.jalrenor.repomd.chef.rest.ChefSubResource;
import org.jalrenor.repomd.chef.rest.handler.ChefLocalRepoHandler;
import org.jalrenor.repomd.chef.rest.handler.ChefRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The main entry point to use Artifactory as Chef repository.
 * Unified for all types of Chef repositories, allows to use the same URL for upload and download.
 * Rest path: /artifactory/api/chef/{repoKey}
 *
 */
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
@Component
@Path(ChefResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class ChefResource {
    private static final Logger log = LoggerFactory.getLogger(ChefResource.class);

    @Context
    private HttpServletRequest httpServletRequest;
    @Context
    private HttpServletResponse httpServletResponse;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private AqlService aqlService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private InternalRepositoryService repoService;
    @Autowired
    private ChefService chefService;
    @Autowired
    private AddonsManager addonsManager;
    @Autowired
    private PermissionHelper permissionHelper;

    /**
     * Resolve repository handler.
     * It is the first thing that happened when "/chef/{repoKey}" request comes in.
     * Validates repository key and returns sub-resource that holds handlers.
     *
     * @param repoKey - key of chef repository.
     * @return ChefSubResource with required chef repository adapter.
     */
    @Path("{repoKey}")
    public ChefSubResource handle(@PathParam(ChefResourceConstants.REPO_KEY) String repoKey) {
        // The handler is assigned on each of the three branches, and any other case throws, so it
        // is always set after the chain.
        ChefRepoHandler repoHandler;
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        // The same base URL feeds the request context, the remote and virtual handlers, and the
        // cookbooks provider, so every URL they build shares one root.
        String baseUrl = ChefRepoUrlUtils.getBaseUrl(httpServletRequest);
        ChefRequestContext context = new ChefRequestContext(baseUrl, httpServletRequest, httpServletResponse, httpHeaders);

        // The order matters when a key could match more than one kind: local is tested first, then
        // remote, then virtual. A key that names no repository, or a non-Chef one, ends in the 400
        // branch.
        if (isChefLocal(repoKey)) {
            repoHandler = new ChefLocalRepoHandler();
        } else if (isChefRemote(repoKey)) {
            repoHandler = new ChefRemoteRepoHandler(baseUrl, chefService, repoService);
        } else if (isChefVirtual(repoKey)) {
            repoHandler = new ChefVirtualRepoHandler(baseUrl, chefService, repoService);

        } else {
            String message = "Unsupported Chef repository request for " + repoKey;
            log.error(message);
            throw new BadRequestException(message);
        }

        // This lookup can still throw BadRequestException when no local, cached or virtual
        // repository exists for the key, even after a handler was chosen.
        ChefCookbooksProvider cookbooksProvider = getAqlCookbooksProvider(repoKey, baseUrl);
        ChefWorkContext workContext = new ChefPackageWorkContext(
                repoPath,
                cookbooksProvider);

        // The local adapter wraps the work context for every repository kind. Kind-specific
        // behaviour comes only from the handler passed alongside it.
        Repo<ChefWorkContext> repo = new ChefLocalAdapter(workContext, repoKey);
        return new ChefSubResource(repo, repoHandler, context);
    }

    /**
     * Triggers recalculation of the index of a local Chef repository.
     *
     * @param repoKey name of repository to recalculate
     * @param async   if 1 is provided, calculation goes async mode
     * @return response with success message
     */
    @POST
    @Path("{" + ChefResourceConstants.REPO_KEY + "}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response index(@PathParam(ChefResourceConstants.REPO_KEY) String repoKey,
                          @QueryParam(ChefResourceConstants.PARAM_ASYNC) int async) {
        // Validation runs before the permission check, so a blank, unknown, non-local, blacked-out
        // or non-Chef key fails with 400 or 404 before permissions are checked.
        assertRepoIsValidForIndexing(repoKey);
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        // Only the value 1 selects async mode. An absent async parameter binds to 0 for this
        // primitive int, so the default is a synchronous recalculation that finishes before the
        // response is sent.
        boolean indexAsync = async == 1;
        ChefAddon chefAddon = addonsManager.addonByType(ChefAddon.class);
        chefAddon.recalculateAll(repoKey, indexAsync);

        String message;
        // The message only reflects the chosen mode. In async mode it is sent before the
        // recalculation has run.
        if (indexAsync) {
            message = "Recalculating index for Chef repository " + repoKey + " is scheduled to run";
        } else {
            message = "Recalculating index for Chef repository " + repoKey + " has been finished successfully";
        }

        log.info(message);
        return Response.status(HttpServletResponse.SC_OK).entity(message).build();
    }


    // The checks run in order: blank key (400), then missing local descriptor (400 if some other
    // repository has the key, 404 if none does), then blacked out (400), then type not Chef (400).
    private void assertRepoIsValidForIndexing(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            throw new BadRequestException("Missing repository. This operation cannot be performed without a " +
                    "repository key.");
        }

        LocalRepoDescriptor localRepoDescriptor = repoService.localRepoDescriptorByKey(repoKey);
        if (localRepoDescriptor == null) {
            // The 400 versus 404 choice tells the caller whether the key exists as a non-local
            // repository or not at all.
            if (repoService.repositoryByKey(repoKey) != null) {
                throw new BadRequestException("This operation can only be performed on local repositories.");
            } else {
                throw new NotFoundException("No local repository found: " + repoKey);
            }
        }

        if (localRepoDescriptor.isBlackedOut()) {
            throw new BadRequestException("Repository '" + repoKey + "' is blacked out.");
        }

        if (!localRepoDescriptor.getType().equals(RepoType.Chef)) {
            throw new BadRequestException("Repository '" + repoKey + "' doesn't handle chef requests.");
        }
    }

    // Local and cache repositories are looked up first and virtual ones second. The first
    // repository found backs the AQL queries run by AqlCookbooksProvider.
    private AqlCookbooksProvider getAqlCookbooksProvider(String repoKey, String baseUrl) {
        org.talleto.repo.Repo repo = repoService.localOrCachedRepositoryByKey(repoKey);
        if (repo == null) {
            repo = repoService.virtualRepositoryByKey(repoKey);
        }
        if (repo != null) {
            return new AqlCookbooksProvider(aqlService, baseUrl, authorizationService, repo);
        }
        throw new BadRequestException("No such repository '" + repoKey + "'");
    }

    private boolean isChefLocal(String repoKey) {
        LocalRepo localRepo = repoService.localRepositoryByKey(repoKey);
        return localRepo != null && isEnableChefSupport(localRepo);
    }

    private boolean isChefRemote(String repoKey) {
        RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(repoKey);
        return remoteRepo != null && isEnableChefSupport(remoteRepo);
    }

    private boolean isChefVirtual(String repoKey) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        return virtualRepo != null && isEnableChefSupport(virtualRepo);
    }

    // The null check repeats the callers' own checks. A repository counts only when its descriptor
    // type is Chef, so the same key in a generic repository is rejected by handle.
    private boolean isEnableChefSupport(org.talleto.repo.Repo repo) {
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Chef);
    }
}
