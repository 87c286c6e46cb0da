/*
 * Exposes the Go endpoint root as a JAX-RS resource. For each repository key in the path, it picks
 * a handler by repository type and returns a GoSubResource to serve the rest of the request. The
 * sub-resource gets three things built here: a repository wrapper around a GoPackageWorkContext
 * for the key, the chosen handler, and a GoRequestContext holding the injected request, response
 * and headers. Prototype scope gives each retrieval a fresh instance with its own injected fields.
 */
package org.talleto.addon.go.rest;

import static org.talleto.addon.go.rest.GoResourceConstants.PATH_ROOT;
import static org.talleto.addon.go.rest.GoResourceConstants.REPO_KEY;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.go.helpers.GoRepositoryTypeHelper;
import org.talleto.addon.go.repo.virtual.GoVirtualRepoHandler;
import org.talleto.addon.go.repomd.GoPackageWorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.GoSubResource;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.jalrenor.repomd.go.rest.handler.GoRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path(PATH_ROOT)
@RolesAllowed({"admin", "user"})
public class GoResource {
    private static final Logger log = LoggerFactory.getLogger(GoResource.class);

    @Context
    private HttpServletRequest httpRequest;

    @Context
    private HttpServletResponse httpResponse;

    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private GoRepositoryTypeHelper typeHelper;

    @Autowired
    private GoVirtualRepoHandler virtualRepoHandler;

    @Path("{" + REPO_KEY + "}")
    public GoSubResource handelV1(@PathParam(REPO_KEY) String repoKey) {
        GoRepoHandler handler = getGoRepoHandler(repoKey);
        try {
            return new GoSubResource(createGoRepoContext(repoKey), handler, createContext());
        } catch (Exception e) {
            log.error("The project name specified in the request endpoint can not be decoded due to : {}", e.getMessage());
            log.debug("", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    private GoRepoHandler getGoRepoHandler(@PathParam(REPO_KEY) String repoKey) {
        // Type checks run in a fixed order: local, then virtual, then remote. A key that matches
        // none is logged at warn level and rejected. Local keys get a new handler on each call,
        // while virtual keys share the single injected handler.
        if (typeHelper.isLocal(repoKey)) {
            return new GoLocalRepoHandler();
        }
        if (typeHelper.isVirtual(repoKey)) {
            return virtualRepoHandler;
        }
        if (typeHelper.isRemote(repoKey)) {
            throw new BadRequestException(repoKey + " remote repository cannot be used without a " +
                    "virtual repository. To use this remote repository for caching, please add it to a Go virtual " +
                    "repository.");
        }
        log.warn("Unsupported go repository request for '{}'", repoKey);
        throw new BadRequestException("Unsupported go repository request for " + repoKey);
    }

    private Repo<GoWorkContext> createGoRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        GoPackageWorkContext goPackageWorkContext = new GoPackageWorkContext(repoPath, httpRequest);
        // The raw cast adapts ArtifactoryService to Repo<GoWorkContext>. The work context it wraps
        // holds the servlet request injected into this resource.
        return (Repo) new ArtifactoryService(goPackageWorkContext, repoKey);
    }

    private GoRequestContext createContext() {
        // Copies the three injected request objects into the public fields of a new context that
        // the sub-resource receives.
        GoRequestContext goRequestContext = new GoRequestContext();
        goRequestContext.httpRequest = this.httpRequest;
        goRequestContext.httpResponse = this.httpResponse;
        goRequestContext.httpHeaders = this.httpHeaders;
        return goRequestContext;
    }
}
