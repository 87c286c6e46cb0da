package org.talleto.addon.nuget.rest;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.nuget.InternalNuGetAddon;
import org.talleto.addon.nuget.repo.NuGetRemoteRepoHandler;
import org.talleto.addon.nuget.repo.NuGetVirtualRepoHandler;
import org.talleto.addon.nuget.repomd.NuGetArtifactoryService;
import org.talleto.addon.nuget.repomd.NuGetPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.rest.NuGetSubResource;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Artifactory REST resource, based on jersey, for NuGet repositories with support for local, remote and virtual
 * repositories
 *
 */
@Component
@Scope("prototype")
@Path("nuget")
@RolesAllowed({"admin", "user"})
public class NuGetResource {
    private static final Logger log = LoggerFactory.getLogger(NuGetResource.class);

    // These request-bound values are injected by JAX-RS and read by handle and createNuGetRepo for
    // the current call.
    @Context
    private HttpServletRequest httpRequest;

    @Context
    private UriInfo uriInfo;

    @Context
    private HttpHeaders httpHeaders;

    /**
     * NuGet repository information
     */
    @Autowired
    private NuGetRepositoryTypeHelper typeHelper;

    /**
     * Artifactory service used for package downloads
     */
    @Autowired
    private DownloadService downloadService;

    @Autowired
    private PermissionHelper permissionHelper;

    /**
     * Returns a matching NuGet sub resource class for a local, remote or virtual repository
     *
     * @param repoKey Name of repository to handle
     * @return a matching sub resource class that can handle the request, or null for an unsupported repository
     */
    @Path("{repoKey}")
    public NuGetSubResource handle(@PathParam("repoKey") String repoKey) {
        // The work context repo is built before the type check because the returned sub resource
        // always needs its work context.
        Repo<NuGetWorkContext> workContextRepo = createNuGetRepo(repoKey);
        NuGetRepoHandler nuGetRepoHandler;
        // Only local and cache handlers use the work context repo. Remote and virtual handlers
        // take the repo key and the raw request instead.
        if (typeHelper.isLocalOrCache(repoKey)) {
            nuGetRepoHandler = new NuGetLocalRepoHandler(httpRequest.getMethod(), workContextRepo, uriInfo, httpHeaders);
        } else if (typeHelper.isRemote(repoKey)) {
            nuGetRepoHandler = new NuGetRemoteRepoHandler(repoKey, httpRequest, uriInfo, httpHeaders);
        } else if (typeHelper.isVirtual(repoKey)) {
            nuGetRepoHandler = new NuGetVirtualRepoHandler(repoKey, httpRequest, uriInfo, httpHeaders);
        } else {
            log.error("Unsupported NuGet repository request for '{}'", repoKey);
            // A null from a JAX-RS sub resource locator means no resource matched the path, so the
            // request is not handled.
            return null;
        }

        return new NuGetSubResource(nuGetRepoHandler, workContextRepo.getWorkContext());
    }

    /**
     * Initiates the asynchronous regeneration of the NuPkg index.
     *
     * @param repoKey The repository key to regenerate its NuGet data
     *
     * @return an HTTP 202 (Accepted) response with a description
     */
    @POST
    @Path("{repoKey}/reindex")
    @Produces("text/plain")
    public Response reindex(@PathParam("repoKey") String repoKey) {
        // MANAGE permission is checked before anything is queued. The reindex runs asynchronously,
        // so the response only confirms that the request was accepted.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        InternalNuGetAddon internalNuGetAddon = addonsManager.addonByType(InternalNuGetAddon.class);
        internalNuGetAddon.requestAsyncReindexNuPkgs(repoKey);
        String description = "NuGet reindex calculation for repository '" + repoKey + "' accepted.";
        return Response.status(Response.Status.ACCEPTED).entity(description).build();
    }

    /**
     * Downloads a NuGet package.
     *
     * @param repoKey  Name of repository to handle
     * @param filename Package file path without the .nupkg extension
     * @return response with download buffer
     */
    @GET
    @Path("{repoKey}/{filename: .+}.nupkg")
    public Response downloadFile(@PathParam("repoKey") String repoKey,
                                 @PathParam("filename") String filename) {
        // Build download request
        RepoPath fileRepoPath = RepoPathFactory.create(repoKey, filename + ".nupkg");
        // The path pattern strips ".nupkg" from filename and it is appended back above. For
        // example, "pkg/Foo.1.0.0" becomes "pkg/Foo.1.0.0.nupkg". The download may be answered
        // with a redirect.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(fileRepoPath);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();

        try {
            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // Each call builds a new work context bound to this request, so its base URL reflects the URL
    // the caller used.
    private Repo<NuGetWorkContext> createNuGetRepo(String repo) {
        RepoPath repoPath = RepoPathFactory.create(repo);
        NuGetPackageWorkContext workContext = new NuGetPackageWorkContext(repoPath, httpRequest);
        return new NuGetArtifactoryService(workContext, repo);
    }
}
