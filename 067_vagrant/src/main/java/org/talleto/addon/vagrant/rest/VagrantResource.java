/*
 * Serves the Vagrant REST API under the vagrant root: a sub-resource locator for box metadata, an
 * auth endpoint that hands out a login token, and a direct .box download. The metadata and
 * download paths first check that the repository key names a local Vagrant repository and reject
 * any other key with a bad request. The locator builds the base URL that box metadata uses for
 * download links, and gives the sub-resource a box provider and a HEAD handler for the same
 * repository.
 */
package org.talleto.addon.vagrant.rest;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.vagrant.rest.provider.VagrantArtifactoryBoxProvider;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.UserInfo;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.Base64;
import org.jalrenor.repomd.vagrant.rest.VagrantSubResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, which goes with the per-request
 * HttpServletRequest injected below.
 */
@Component
@Scope("prototype")
@Path(VagrantResourceConstants.PATH_ROOT)
@RolesAllowed(value = {"admin", "user"})
public class VagrantResource {

    private static final Logger log = LoggerFactory.getLogger(VagrantResource.class);

    @Context
    private HttpServletRequest request;

    @Autowired
    private RepositoryService repoService;

    @Autowired
    private InternalSecurityService securityService;

    @Autowired
    private UserGroupStoreService userGroupStoreService;

    @Autowired
    private DownloadService downloadService;



    /**
     * Create a vagrant sub resource that can query the underlying repository for {@link org.jalrenor.repomd.vagrant.model.Box}
     * representations
     *
     * @param repoKey Vagrant repository key to query
     */
    @Path("{" + VagrantResourceConstants.REPO_KEY + "}")
    public VagrantSubResource handle(@PathParam(VagrantResourceConstants.REPO_KEY) String repoKey) {
        // The check runs before anything is built, so an unknown or non-Vagrant key fails with a
        // bad request instead of returning empty metadata.
        assertVagrantRepo(repoKey);
        // The servlet context URL gets a trailing slash and then api/vagrant, so a context URL
        // ending in /art gives a base ending in /art/api/vagrant, and the box provider appends a
        // slash and each box path to it.
        String baseUrl = PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request)) + "api/" + VagrantResourceConstants.PATH_ROOT;
        return new VagrantSubResource(
                new VagrantArtifactoryBoxProvider(repoKey, baseUrl),
                new VagrantArtifactoryBoxHeadHandler(repoKey));
    }

    @GET
    @Path("/auth")
    public Response auth() {
        // A token is only issued for an authenticated caller whose credentials are a non-blank
        // password and whose username exists in the user store; every other case falls through to
        // the bad request below.
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            String authUsername = ((UserDetails) authentication.getPrincipal()).getUsername();
            String password = (String) authentication.getCredentials();
            if (StringUtils.isNotBlank(password)) {
                UserInfo user = userGroupStoreService.findUser(authUsername);
                if (user != null) {
                    // The password may be swapped for its encrypted form before encoding, so the
                    // token can carry the encrypted value rather than the one the user typed.
                    password = securityService.createEncryptedPasswordIfNeeded(user, password);
                    // The token is Base64 of username:password; when it comes back as the
                    // access_token parameter, VagrantAuthenticationFilter prefixes it with Basic
                    // and uses it as the Authorization header.
                    String auth = new String(Base64.encode(authUsername + ":" + password));
                    return Response.ok(auth).build();
                }
            }
        }
        throw new BadRequestException("You must be authenticated.");
    }

    @GET
    @Path("{" + VagrantResourceConstants.REPO_KEY + "}/{filename: .+}.box")
    public Response download(@PathParam(VagrantResourceConstants.REPO_KEY) String repoKey,
                             @PathParam("filename") String filename) {
        assertVagrantRepo(repoKey);
        // The path template strips .box from the captured filename, so it is appended again; a
        // request for ubuntu/trusty.box captures ubuntu/trusty and rebuilds ubuntu/trusty.box.
        String filePath = filename + ".box";
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(
            RepoPathFactory.create(repoKey, filePath));
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            // DownloadService writes the result into the Jersey response holder, and build turns
            // it into the JAX-RS response; the request was created with redirects enabled.
            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            // An IOException while downloading is logged and reported as a 500 with no body.
            log.error(e.getMessage(), e);
            return Response.serverError().build();
        }
    }

    private void assertVagrantRepo(String repoKey) {
        if (!isEnableVagrantSupport(repoKey)) {
            String message = "Unsupported Vagrant repository request for '" + repoKey + "'";
            log.error(message);
            throw new BadRequestException(message);
        }
    }

    private boolean isEnableVagrantSupport(String repoKey) {
        LocalRepoDescriptor descriptor = repoService.localRepoDescriptorByKey(repoKey);
        // A key is accepted only when a local descriptor comes back and its type is Vagrant, so a
        // key with no local descriptor is refused.
        return descriptor != null && descriptor.getType().equals(RepoType.Vagrant);
    }
}
