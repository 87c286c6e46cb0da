/*
 * Exposes the Bower REST entry point under the bower root path. A sub-resource locator picks a
 * repository handler by the repository's type. It wraps that handler, a repository work context
 * and the current servlet request, response and headers into a BowerSubResource, which serves the
 * rest of the path. A separate POST endpoint checks manage permission and hands reindexing to
 * BowerRequestHelper. Collaborators arrive through setter injection.
 */
package org.talleto.addon.bower.rest;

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

import org.talleto.addon.bower.helpers.BowerRepositoryTypeHelper;
import org.talleto.addon.bower.repo.BowerRemoteRepoHandler;
import org.talleto.addon.bower.repo.BowerVirtualRepoHandler;
import org.talleto.addon.bower.repomd.BowerPackageWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;
import org.jalrenor.repomd.bower.rest.BowerSubResource;
import org.jalrenor.repomd.bower.rest.handler.BowerLocalRepoHandler;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path(BowerResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class BowerResource {
    private static final Logger log = LoggerFactory.getLogger(BowerResource.class);

    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    private BowerRemoteRepoHandler remoteRepoHandler;
    private BowerVirtualRepoHandler virtualRepoHandler;
    private BowerRepositoryTypeHelper typeHelper;
    private BowerRequestHelper requestHelper;
    private PermissionHelper permissionHelper;

    /**
     * Returns a bower sub resource handler based on the internal type of the requested repository,
     * or null if the repository type is not supported.
     *
     * @param repoKey the repository key
     */
    @Path("{repoKey}")
    public BowerSubResource handle(@PathParam(BowerResourceConstants.REPO_KEY) String repoKey) {
        BowerRepoHandler repoHandler;
        // The type checks run in the order local, remote, virtual. A local request gets a new
        // handler every time, while remote and virtual requests reuse the single injected handler
        // beans.
        if (typeHelper.isLocal(repoKey)) {
            repoHandler = new BowerLocalRepoHandler();
        } else if (typeHelper.isRemote(repoKey)) {
            repoHandler = remoteRepoHandler;
        } else if (typeHelper.isVirtual(repoKey)) {
            repoHandler = virtualRepoHandler;
        } else {
            log.error("Unsupported bower repository request for '{}'", repoKey);
            // Unsupported types are logged and answered with null instead of a sub resource, so no
            // handler serves the request.
            return null;
        }
        return new BowerSubResource(createBowerRepoContext(repoKey), repoHandler, createContext());
    }

    @POST
    @Path("{repoKey}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam(BowerResourceConstants.REPO_KEY) String repoKey) {
        // Permission is asserted before the helper runs, so a caller without MANAGE rights fails
        // before the repository is even looked up.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        return requestHelper.reindex(repoKey);
    }

    @Autowired
    public void setRemoteRepoHandler(BowerRemoteRepoHandler remoteRepoHandler) {
        this.remoteRepoHandler = remoteRepoHandler;
    }

    @Autowired
    public void setVirtualRepoHandler(BowerVirtualRepoHandler virtualRepoHandler) {
        this.virtualRepoHandler = virtualRepoHandler;
    }

    @Autowired
    public void setTypeHelper(BowerRepositoryTypeHelper typeHelper) {
        this.typeHelper = typeHelper;
    }

    @Autowired
    public void setRequestHelper(BowerRequestHelper requestHelper) {
        this.requestHelper = requestHelper;
    }

    @Autowired
    public void setPermissionHelper(PermissionHelper permissionHelper) {
        this.permissionHelper = permissionHelper;
    }

    private Repo<BowerWorkContext> createBowerRepoContext(String repoKey) {
        // The work context's path is built from the repository key alone, with no path inside the
        // repository.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        BowerPackageWorkContext bowerPackageWorkContext = new BowerPackageWorkContext(repoPath);
        return new ArtifactoryService(bowerPackageWorkContext, repoKey);
    }

    private BowerRequestContext createContext() {
        // Copies the injected servlet request, response and headers into a fresh context so the
        // sub resource can read them after the locator returns.
        BowerRequestContext bowerRequestContext = new BowerRequestContext();
        bowerRequestContext.httpRequest = httpRequest;
        bowerRequestContext.httpResponse = httpResponse;
        bowerRequestContext.httpHeaders = httpHeaders;
        return bowerRequestContext;
    }
}
