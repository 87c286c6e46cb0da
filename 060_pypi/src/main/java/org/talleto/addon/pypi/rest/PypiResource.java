/*
 * Serves PyPI repositories over REST under the pypi root path. A sub-resource locator picks a
 * handler by the kind of repository the key names, then hands it to a PypiSubResource, which
 * serves the request, together with a repoMD service and the servlet request objects. A separate
 * POST endpoint starts re-indexing of a local repository. The class is prototype-scoped, so the
 * injected request, response and headers fields belong to one instance, and createContext copies
 * them on.
 */
package org.talleto.addon.pypi.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.addon.pypi.PypiService;
import org.talleto.addon.pypi.repo.PypiRemoteRepoHandler;
import org.talleto.addon.pypi.repo.PypiRepositoryTypeHandler;
import org.talleto.addon.pypi.repo.PypiVirtualRepoHandler;
import org.talleto.addon.pypi.repomd.PypiArtifactoryService;
import org.talleto.addon.pypi.repomd.PypiPackageWorkContext;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.rest.PypiRequestContext;
import org.jalrenor.repomd.pypi.rest.PypiSubResource;
import org.jalrenor.repomd.pypi.rest.handler.PypiLocalRepoHandler;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("SpringJavaAutowiringInspection")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Path(PypiResourceConstants.PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class PypiResource {
    private static final Logger log = LoggerFactory.getLogger(PypiResource.class);

    // Filled by JAX-RS injection and read only by createContext.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private PypiRepositoryTypeHandler typeHelper;
    @Autowired
    private PypiRemoteRepoHandler remoteRepoHandler;
    @Autowired
    private PypiVirtualRepoHandler virtualRepoHandler;
    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private PypiService pypiService;
    @Autowired
    private PermissionHelper permissionHelper;

    /**
     * Handles pypi repository package requests (e.g. /pypi/remote-repo/packages/package)
     * A new repoMD PypiArtifactoryService is created on every request.
     *
     * @return a PypiSubResource handling the pypiPackage request
     */
    @Path("{" + PypiResourceConstants.REPO_KEY + "}")
    public PypiSubResource handle(@PathParam(PypiResourceConstants.REPO_KEY) String repoKey) {
        // create the proper pypi repository handler
        PypiRepoHandler hdlr;
        // Kinds are tried in order local, remote, virtual, and the first match decides. A local
        // key gets a fresh PypiLocalRepoHandler on each call, while remote and virtual keys share
        // the injected handler beans.
        if (typeHelper.isLocal(repoKey)) {
            hdlr = new PypiLocalRepoHandler();
        } else if (typeHelper.isRemote(repoKey)) {
            hdlr = remoteRepoHandler;
        } else if (typeHelper.isVirtual(repoKey)) {
            hdlr = virtualRepoHandler;
        } else {
            // A key of none of the three kinds is logged and yields null instead of a
            // sub-resource.
            log.error("Unsupported PyPI repository request for '{}'", repoKey);
            return null;
        }

        // pass on the pypi repository handler to a pypi sub resource
        return new PypiSubResource(createPypiRepoContext(repoKey), hdlr, createContext());
    }

    @POST
    @Path("reindex/{" + PypiResourceConstants.REPO_KEY + "}")
    public Response reindex(@PathParam(PypiResourceConstants.REPO_KEY) String repoKey) {
        // A null descriptor means no local repository has this key, and that is rejected before
        // any permission check.
        LocalRepoDescriptor localRepoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
        if (localRepoDescriptor == null) {
            throw new IllegalArgumentException("Re-indexing is only possible on local repositories");
        }

        // Because this MANAGE check comes after the local check, a non-local key fails with
        // IllegalArgumentException whatever the caller's rights.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        try {
            pypiService.reindexRepo(localRepoDescriptor, false);
        } catch (RuntimeException e) {
            // Any runtime failure is logged at debug level only, with its stack trace, and reaches
            // the client as a bad request naming the key.
            log.debug("Failed to reindex {}", repoKey, e);
            throw new BadRequestException("Not a legal path: \"" + repoKey + "\"");
        }
        // 202 Accepted is returned once reindexRepo returns without throwing.
        return Response.status(Response.Status.ACCEPTED).build();
    }

    // Wraps the key, as a RepoPath, in a work context and a new PypiArtifactoryService, so each
    // handle call gets its own service instance.
    private Repo createPypiRepoContext(String repoKey) {
            RepoPath repoPath = RepoPathFactory.create(repoKey);
            PypiPackageWorkContext pypiPackageWorkContext = new PypiPackageWorkContext(repoPath);
            return new PypiArtifactoryService(pypiPackageWorkContext, repoKey);
    }

    // Copies the three injected servlet objects into the public fields of a new context for the
    // sub-resource.
    private PypiRequestContext createContext() {
        PypiRequestContext pypiRequestContext = new PypiRequestContext();
        pypiRequestContext.httpRequest = httpRequest;
        pypiRequestContext.httpResponse = httpResponse;
        pypiRequestContext.httpHeaders = httpHeaders;
        return pypiRequestContext;
    }

}
