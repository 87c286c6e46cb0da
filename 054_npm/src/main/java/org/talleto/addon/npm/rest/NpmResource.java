/*
 * Exposes npm client endpoints under the "npm" path to the admin and user roles. The whoami,
 * login, logout, auth, scope-auth, audit and reindex routes hand off to NpmRequestHelper. Audit
 * checks READ and reindex checks MANAGE permission before that hand-off. Any other request under a
 * repository key goes to a sub-resource locator, which picks a local, remote or virtual handler
 * from the repository type and wraps the current request in an NpmSubResource.
 */
package org.talleto.addon.npm.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.npm.helpers.NpmRepositoryTypeHelper;
import org.talleto.addon.npm.repo.NpmRemoteRepoHandler;
import org.talleto.addon.npm.repo.NpmVirtualRepoHandler;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.NpmSubResource;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.jalrenor.repomd.npm.rest.handler.NpmRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("npm")
@RolesAllowed({"admin", "user"})
public class NpmResource {

    private static final Logger log = LoggerFactory.getLogger(NpmResource.class);

    // These request-bound objects are passed to the helper and copied into the NpmRequestContext
    // given to sub-resources.
    @Context
    private HttpServletRequest httpRequest;
    @Context
    private HttpServletResponse httpResponse;
    @Context
    private HttpHeaders httpHeaders;

    @Autowired
    private NpmRemoteRepoHandler remoteRepoHandler;
    @Autowired
    private NpmVirtualRepoHandler virtualRepoHandler;
    @Autowired
    private NpmRepositoryTypeHelper typeHelper;
    @Autowired
    private NpmRequestHelper helper;
    @Autowired
    private PermissionHelper permissionHelper;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/-/whoami")
    public Response whoAmI(@PathParam("repoKey") String repoKey) {
        log.debug("Handling Npm whoAmI request");
        return helper.whoAmI(httpRequest);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/-/user/{user_id}")
    public Response login(@PathParam("repoKey") String repoKey,
                          @PathParam("user_id") String userID,
                          SsoLoginModel ssoLoginModel) {
        log.debug("Handling Npm login request");
        return helper.login(userID, ssoLoginModel, httpRequest);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/-/user/token/{token}")
    public Response logout(@PathParam("repoKey") String repoKey,
                          @PathParam("token") String token) {
        log.debug("Handling Npm logout request");
        return helper.logout(token, httpRequest);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/-/npm/v1/security/audits")
    public Response audits(@PathParam("repoKey") String repoKey,
                           String auditRequestData) {
        // READ on the repository is asserted before any audit work, so a caller without it never
        // reaches the repository validation or the audit handler.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        log.debug("requested full npm audit report for {}", repoKey);
        return helper.audits(repoKey, auditRequestData, false);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/-/npm/v1/security/audits/quick")
    public Response auditsQuick(@PathParam("repoKey") String repoKey, String auditRequestData) {
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        log.debug("requested quick npm audit report for {}", repoKey);
        return helper.audits(repoKey, auditRequestData, true);
    }

    @Path("{repoKey}")
    public NpmSubResource handle(@PathParam("repoKey") String repoKey) {
        NpmRepoHandler handler;
        if (typeHelper.isLocal(repoKey)) {
            handler = new NpmLocalRepoHandler();
        } else if (typeHelper.isRemote(repoKey)) {
            handler = remoteRepoHandler;
        } else if (typeHelper.isVirtual(repoKey)) {
            handler = virtualRepoHandler;
        } else {
            log.error("Unsupported npm repository request for '{}'", repoKey);
            return null;
        }
        return new NpmSubResource(createNpmRepoContext(repoKey), handler, createContext());
    }

    @GET
    @Path("/auth")
    public Response auth() {
        return helper.auth();
    }

    @GET
    @Path("{repoKey}/auth/{scope}")
    public Response scopeAuth(@PathParam("repoKey") String repoKey, @PathParam("scope") String scope) {
        return helper.scopeAuth(repoKey, scope, httpRequest);
    }

    @POST
    @Path("{repoPath: .*}/reindex")
    @Produces(MediaType.TEXT_PLAIN)
    public Response reindex(@PathParam("repoPath") String repoPath) {
        permissionHelper.assertPermission(repoPath, ArtifactoryPermission.MANAGE);
        return helper.reindex(repoPath);
    }

    // Binds the repository key and the current HTTP request into the work context that the npm
    // service uses for this request.
    private Repo createNpmRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NpmPackageWorkContext npmPackageWorkContext = new NpmPackageWorkContext(repoPath, httpRequest);
        return new NpmArtifactoryService(npmPackageWorkContext, repoKey);
    }

    // Copies the three injected request objects into the context's public fields for the
    // sub-resource handlers.
    private NpmRequestContext createContext() {
        NpmRequestContext npmRequestContext = new NpmRequestContext();
        npmRequestContext.httpRequest = httpRequest;
        npmRequestContext.httpResponse = httpResponse;
        npmRequestContext.httpHeaders = httpHeaders;
        return npmRequestContext;
    }
}
