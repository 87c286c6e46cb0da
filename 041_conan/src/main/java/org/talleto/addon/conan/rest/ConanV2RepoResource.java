/*
 * Routes the Conan v2 API of one repository to a handler chosen by its kind. Each locator first
 * checks that the key names an existing Conan repository, throwing not-found or bad-request
 * otherwise, and only then builds its sub-resource. The conans locator wraps a work context for
 * the repository in a local, remote or virtual handler. The users locator serves login for the
 * same repository.
 */
package org.talleto.addon.conan.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.talleto.addon.common.repomd.v2.ArtifactoryRepoWorkContext;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.BadRequestException;
import org.talleto.rest.common.exception.NotFoundException;
import org.talleto.security.providermgr.ArtifactoryTokenProvider;
import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;
import org.jalrenor.repomd.conan.rest.users.ConanUsersSubResource;
import org.jalrenor.repomd.conan.v2.rest.ConanV2Resource;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2RepoHandler;
import org.jalrenor.repomd.v2.RepoService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST API for Conan v2 (revisions) actions: /api/conan/{repoKey}/v2, over a local, remote or virtual Conan
 * repository.
 */
@Component
@Scope("prototype")
@Path("conan/{repoKey}/v2")
@RolesAllowed({"admin", "user"})
public class ConanV2RepoResource {
    // The context parameter key under which the virtual repository is passed to the virtual
    // handler.
    static final String VIRTUAL_REPO_PARAM = "VIRTUAL_REPO_PARAM";

    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private RepoService repoService;
    @Autowired
    private ConanService conanService;
    @Autowired
    private ArtifactoryTokenProvider tokenProvider;
    // The request and its headers come from the JAX-RS runtime and are passed to the handlers as
    // they are built.
    @Context
    private HttpServletRequest servletRequest;
    @Context
    private HttpHeaders requestHeaders;

    /**
     * /api/conan/{repoKey}/v2/conans
     */
    @Path("conans")
    public ConanV2Resource conans(@PathParam("repoKey") String repoKey) {
        // Runs before any handler is built, so an unknown or non-Conan key never reaches one.
        RepoDescriptor descriptor = assertConanRepo(repoKey);
        ArtifactoryRepoWorkContext context = new ArtifactoryRepoWorkContext(repoKey, null);
        ConanV2RepoHandler handler;
        // Any Conan repository that is neither local nor remote falls to the else branch and is
        // handled as virtual.
        if (descriptor instanceof LocalRepoDescriptor) {
            handler = new ConanV2LocalRepoHandler(context, repoService, requestHeaders, servletRequest);
        } else if (descriptor instanceof RemoteRepoDescriptor) {
            handler = new ConanV2RemoteRepoHandler(context, repoService, requestHeaders);
        } else {
            // Only the virtual handler needs the virtual repository itself, so only it gets the
            // repository in its context, along with the Conan service.
            context.addParam(VIRTUAL_REPO_PARAM, repositoryService.virtualRepositoryByKey(repoKey));
            handler = new ConanV2VirtualRepoHandler(context, repoService, requestHeaders, servletRequest, conanService);
        }
        return new ConanV2Resource(handler);
    }

    /**
     * /api/conan/{repoKey}/v2/users: login, as in the v1 API.
     */
    @Path("users")
    public ConanUsersSubResource users(@PathParam("repoKey") String repoKey) {
        assertConanRepo(repoKey);
        // The users handler is given just the repository key, not the descriptor checked above.
        return new ConanUsersSubResource(new ConanUsersHandlerImpl(servletRequest, tokenProvider, repoKey),
                new ConanVersionHeadersResponseDecorator(requestHeaders));
    }

    private RepoDescriptor assertConanRepo(String repoKey) {
        RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(repoKey);
        if (descriptor == null) {
            // An unknown key yields not-found.
            throw new NotFoundException("Repository '" + repoKey + "' not found");
        }
        if (!RepoType.Conan.equals(descriptor.getType())) {
            // An existing repository of another type yields bad-request rather than not-found.
            throw new BadRequestException("Repository '" + repoKey + "' is not a Conan repository");
        }
        return descriptor;
    }
}
