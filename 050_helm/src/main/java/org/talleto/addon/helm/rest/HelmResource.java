/*
 * Serves Helm requests under the "helm" path to callers in the admin or user role. For each
 * repository key, handle picks a handler by the repository's kind (local, remote or virtual). It
 * wraps the key in a work context and service, then passes these with the servlet request,
 * response and headers to a sub-resource that handles the rest of the URL. A separate POST
 * endpoint checks manage permission and, only for local repositories, asks the Helm addon to
 * schedule a reindex. Collaborators arrive through autowired setters, and the servlet objects are
 * injected by JAX-RS.
 */
package org.talleto.addon.helm.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.helm.HelmAddon;
import org.talleto.addon.helm.repo.HelmRemoteRepoHandler;
import org.talleto.addon.helm.repo.HelmVirtualRepoHandler;
import org.talleto.addon.helm.repomd.HelmPackageWorkContext;
import org.talleto.addon.helm.rest.helpers.HelmResourceConstants;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.HelmRequestContext;
import org.jalrenor.repomd.helm.rest.HelmSubResource;
import org.jalrenor.repomd.helm.rest.handler.HelmLocalRepoHandler;
import org.jalrenor.repomd.helm.rest.handler.HelmRepoHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
@Path("helm")
@RolesAllowed({"admin", "user"})
public class HelmResource {

    // These three come from the current request, and createContext bundles them for each
    // sub-resource.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    // These are set by the autowired setters below, and handle and reindex rely on them being
    // present.
    private AddonsManager addonsManager;
    private PermissionHelper permissionHelper;

    private HelmRepositoryTypeHelper typeHelper;
    private HelmRemoteRepoHandler remoteRepoHandler;
    private HelmVirtualRepoHandler virtualRepoHandler;

    @SuppressWarnings("unchecked")
    @Path("{repoKey}")
    public HelmSubResource handle(@PathParam(HelmResourceConstants.REPO_KEY) String repoKey) {
        // The checks run local, then remote, then virtual, so a key that matches more than one
        // kind takes the first match.
        HelmRepoHandler repoHandler;
        if (typeHelper.isLocal(repoKey)) {
            // Local repositories get a new handler on every call, while remote and virtual ones
            // reuse the injected handler.
            repoHandler = new HelmLocalRepoHandler();
        } else if (typeHelper.isRemote(repoKey)) {
            repoHandler = remoteRepoHandler;
        } else if (typeHelper.isVirtual(repoKey)) {
            repoHandler = virtualRepoHandler;
        } else {
            log.error("Unsupported helm repository request for '{}'", repoKey);
            // When a sub-resource locator returns null, JAX-RS answers with 404 Not Found.
            return null;
        }
        // The service is built only once a handler is found, so an unsupported key creates none.
        Repo<HelmWorkContext> context = createHelmRepo(repoKey);
        return new HelmSubResource(context, repoHandler, createContext());
    }

    @POST
    @Path("{repoKey}/reindex")
    public Response reindex(@PathParam(HelmResourceConstants.REPO_KEY) String repoKey) {
        // The permission check runs before the kind check, so only callers who pass it reach the
        // local-only rule.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);

        // Remote, virtual and unknown keys all get this not-found error.
        if (!typeHelper.isLocal(repoKey)) {
            throw new NotFoundException(
                    "Unsupported Helm reindex request for '" + repoKey + "': reindex is only allowed for Helm local " +
                            "repository.");
        }
        HelmAddon addon = addonsManager.addonByType(HelmAddon.class);
        // This only requests the reindex, so the response says it is scheduled, not done.
        addon.requestReindexRepo(repoKey, true);
        return Response.ok().entity("Reindex of helm repo " + repoKey + " was scheduled to run.").build();
    }

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Autowired
    public void setPermissionHelper(PermissionHelper permissionHelper) {
        this.permissionHelper = permissionHelper;
    }

    @Autowired
    public void setTypeHelper(HelmRepositoryTypeHelper typeHelper) {
        this.typeHelper = typeHelper;
    }

    @Autowired
    public void setRemoteRepoHandler(HelmRemoteRepoHandler remoteRepoHandler) {
        this.remoteRepoHandler = remoteRepoHandler;
    }

    @Autowired
    public void setVirtualRepoHandler(HelmVirtualRepoHandler virtualRepoHandler) {
        this.virtualRepoHandler = virtualRepoHandler;
    }

    private Repo<HelmWorkContext> createHelmRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        // This uses the constructor without a base URL, so the context's base URL stays null.
        HelmPackageWorkContext bowerPackageWorkContext = new HelmPackageWorkContext(repoPath);
        // The raw cast lets the service be returned as a Repo typed for the Helm work context.
        return (Repo) new ArtifactoryService(bowerPackageWorkContext, repoKey);
    }

    private HelmRequestContext createContext() {
        // A new context is built on every handle call from the fields injected for this request.
        return new HelmRequestContext(httpRequest, httpResponse, httpHeaders);
    }
}
