/*
 * JAX-RS entry point under "conan" that routes "{repoKey}/v1" requests to a Conan sub-resource.
 * For each request it checks that the key names a local Conan repository. It then derives the base
 * URL, wraps a work context in a ConanArtifactoryService and hands a handler factory to
 * ConanMainSubResource. Prototype scope gives each instance its own injected request and headers.
 */
package org.talleto.addon.conan.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.conan.common.ConanWorkContextImpl;
import org.talleto.addon.conan.repomd.ConanArtifactoryService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.rest.common.exception.BadRequestException;
import org.talleto.rest.common.exception.NotFoundException;
import org.talleto.security.providermgr.ArtifactoryTokenProvider;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.rest.ConanHandlerFactory;
import org.jalrenor.repomd.conan.rest.ConanMainSubResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST API for Conan actions.
 */
@Component
@Scope("prototype")
@Path("conan")
@RolesAllowed({"admin", "user"})
public class ConanResource {
    private static final Logger log = LoggerFactory.getLogger(ConanResource.class);

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private ArtifactoryTokenProvider tokenProvider;
    // The request and headers are injected per request; both are passed on to the handler factory
    // and the sub-resource.
    @Context
    private HttpServletRequest servletRequest;
    @Context
    private HttpHeaders requestHeaders;

    /**
     * /api/conan/{repoKey}/v1
     */
    @Path("{repoKey}/v1")
    public ConanMainSubResource handle(@PathParam("repoKey") String repoKey) {
        // Validation runs first, so an unknown or non-Conan key throws before any handler or
        // service is built.
        Repo<ConanWorkContext> repo = getLocalRepo(repoKey);
        ConanHandlerFactory handlerFactory = new LocalConanHandlerFactory(repo, servletRequest, tokenProvider,
                requestHeaders);
        return new ConanMainSubResource(handlerFactory, requestHeaders);
    }

    private Repo<ConanWorkContext> getLocalRepo(String repoKey) {
        assertLocalRepo(repoKey);
        String contextUrl = HttpUtils.getServletContextUrl(servletRequest);
        // Removing one trailing slash avoids a double slash: a context URL ending ".../ctx/" joins
        // to ".../ctx/api/conan/myrepo".
        contextUrl = StringUtils.removeEnd(contextUrl, "/");
        // The repository key must stay the last segment, because ConanWorkContextImpl reads the
        // repository key back from the text after the final slash of this URL.
        String baseUrl = String.join("/", contextUrl, "api", "conan", repoKey);
        log.debug("Using conan base URL: {}", baseUrl);
        // Built without a context path, so getContextPath returns null for these requests.
        ConanWorkContextImpl workContext = new ConanWorkContextImpl(baseUrl);
        return new ConanArtifactoryService(workContext, repoKey);
    }

    private void assertLocalRepo(String repoKey) {
        LocalRepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
        // A key with no local descriptor, whether missing or not local, raises NotFoundException.
        if (repoDescriptor == null) {
            log.warn("Local repository '{}' not found", repoKey);
            throw new NotFoundException("Local repository '" + repoKey + "' not found");
        }
        // A local repository of any other type raises BadRequestException.
        if (!RepoType.Conan.equals(repoDescriptor.getType())) {
            log.warn("Local repository '{}' is not a Conan repository", repoKey);
            throw new BadRequestException("Local repository '" + repoKey + "' is not a Conan repository");
        }
    }
}
