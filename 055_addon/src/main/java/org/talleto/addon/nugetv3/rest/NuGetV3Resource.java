/*
 * Serves as the JAX-RS root for paths under "nuget/v3" and resolves the first path segment as a
 * repository key. For each key it builds a repository wrapper around a fresh work context, which
 * holds the current request. It then picks a V3 handler and a V2 handler by repository type. Both
 * handlers go into a sub-resource that serves the rest of the path. Prototype scope, together with
 * the @Context fields, ties each instance to one request.
 */
package org.talleto.addon.nugetv3.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.talleto.addon.nuget.repo.NuGetRemoteRepoHandler;
import org.talleto.addon.nuget.repo.NuGetVirtualRepoHandler;
import org.talleto.addon.nuget.rest.NuGetRepositoryTypeHelper;
import org.talleto.addon.nugetv3.repo.NuGetV3RemoteRepoHandler;
import org.talleto.addon.nugetv3.repo.NuGetV3VirtualRepoHandler;
import org.talleto.addon.nugetv3.repomd.NuGetV3ArtifactoryService;
import org.talleto.addon.nugetv3.repomd.NuGetV3PackageWorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.rest.NuGetV3SubResource;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3LocalRepoHandler;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3RepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Main REST entry point for all NuGet API V3
 */
@SuppressWarnings("ClassNamePrefixedWithPackageName")
@Component
@Scope("prototype")
@Path("nuget/v3")
@RolesAllowed({"admin", "user"})
public class NuGetV3Resource {
    private static final Logger log = LoggerFactory.getLogger(NuGetV3Resource.class);

    // JAX-RS injects the request-specific objects. The local and V2 handlers and the work context
    // all need them.
    @Context
    private HttpServletRequest httpRequest;

    @Context
    private UriInfo uriInfo;

    @Context
    private HttpHeaders httpHeaders;
    private final NuGetRepositoryTypeHelper typeHelper;
    private final NuGetV3RemoteRepoHandler remoteRepoHandler;
    private final NuGetV3VirtualRepoHandler virtualRepoHandler;


    // The remote and virtual V3 handlers are injected once and shared across requests.
    @Autowired
    public NuGetV3Resource(NuGetRepositoryTypeHelper typeHelper,NuGetV3RemoteRepoHandler remoteRepoHandler,NuGetV3VirtualRepoHandler virtualRepoHandler) {
        this.typeHelper = typeHelper;
        this.remoteRepoHandler =remoteRepoHandler;
        this.virtualRepoHandler =virtualRepoHandler;
    }

    @Path("{repoKey}")
    public NuGetV3SubResource handle(@PathParam("repoKey") String repoKey) {
        Repo<NuGetV3WorkContext> repo = createNuGetV3Repo(repoKey);
        NuGetV3RepoHandler v3Handler;
        NuGetRepoHandler v2Handler;
        // Local-or-cache is tested first, so a key matching several checks gets local handlers.
        // Local handlers are built fresh each time, with the HTTP method and repository wrapper.
        if (typeHelper.isLocalOrCache(repoKey)) {
            v3Handler = new NuGetV3LocalRepoHandler();
            v2Handler = new NuGetLocalRepoHandler(httpRequest.getMethod(), repo, uriInfo, httpHeaders);
        } else if (typeHelper.isRemote(repoKey)) {
            // Remote and virtual keys reuse the injected V3 handler, but each gets a new V2
            // handler bound to this request.
            v3Handler = remoteRepoHandler;
            v2Handler = new NuGetRemoteRepoHandler(repoKey, httpRequest, uriInfo, httpHeaders);
        } else if (typeHelper.isVirtual(repoKey)) {
            v3Handler = virtualRepoHandler;
            v2Handler = new NuGetVirtualRepoHandler(repoKey, httpRequest, uriInfo, httpHeaders);
        } else {
            // A key of no known type is logged and gets null, with no sub-resource.
            log.error("Unsupported NuGet repository request for '{}'", repoKey);
            return null;
        }
        return new NuGetV3SubResource(v3Handler, v2Handler, repo, httpRequest, httpHeaders);
    }

    // The work context captures this request, so a wrapper is valid only for the request that made
    // it.
    private Repo<NuGetV3WorkContext> createNuGetV3Repo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NuGetV3WorkContext context = new NuGetV3PackageWorkContext(repoPath, httpRequest);
        return new NuGetV3ArtifactoryService(context, repoKey);
    }

}
