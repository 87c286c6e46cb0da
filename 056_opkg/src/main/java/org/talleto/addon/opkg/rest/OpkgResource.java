/*
 * Exposes a POST endpoint that rebuilds the Opkg index of a local repository. The handler first
 * validates the repository key and then asserts MANAGE permission. It reads the optional GPG
 * passphrase from the X-GPG-PASSPHRASE header and hands everything to the OpkgAddon, returning the
 * outcome as plain text with status 200. Blank, non-local, unknown, blacked-out or non-Opkg
 * repositories are rejected with BadRequest or NotFound errors before any permission check or
 * recalculation.
 */
package org.talleto.addon.opkg.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.opkg.OpkgAddon;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.ArtifactoryPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * REST API for Artifactory Opkg Add On.
 *
 */
@Component
@Scope("prototype")
@Path(OpkgResourceConstants.PATH_ROOT)
public class OpkgResource {
    private static final Logger log = LoggerFactory.getLogger(OpkgResource.class);

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private PermissionHelper permissionHelper;

    @Context
    private HttpServletRequest request;

    @POST
    @Path("reindex/{repoKey}")
    @Produces({"text/plain"})
    @RolesAllowed({"admin", "user", "ha"})
    public Response recalculateOpkgMetaData(@PathParam(OpkgResourceConstants.REPO_KEY) String repoKey,
            @QueryParam(OpkgResourceConstants.PARAM_ASYNC) int async,
            @QueryParam(OpkgResourceConstants.PARAM_WRITE_PROPS) Integer writeProps) {
        String msg;
        // Runs before the permission check, so a bad or missing repository is reported whatever
        // the caller's rights.
        verifyValidRepository(repoKey);
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);

        log.debug("Trying to resolve passphrase from headers.");
        // Null when the header is absent; it is passed to the addon unchanged as the password
        // argument.
        String password = request.getHeader("X-GPG-PASSPHRASE");

        OpkgAddon opkg = addonsManager.addonByType(OpkgAddon.class);
        boolean delayed = false;
        // Only async=1 schedules the work. An absent async binds to 0 for this primitive int, and
        // any value other than 1 runs synchronously.
        if (async == 1) {
            delayed = true;
        }
        boolean writeProperties = true;
        // Properties are written unless writeProps is given and differs from 1: absent or 1 keeps
        // true, while writeProps=0 sets false.
        if (writeProps != null && writeProps != 1) {
            writeProperties = false;
        }
        opkg.recalculateEntireRepo(repoKey, password, delayed, writeProperties);
        // The message reflects only whether the work was scheduled or run inline.
        if (delayed) {
            msg = "Indices recalculation for Opkg repository " + repoKey + " is scheduled to run";
        } else {
            msg = "Indices recalculation for Opkg repository " + repoKey + " has been finished successfully";
        }
        log.info(msg);
        return Response.status(200).entity(msg).build();
    }

    private void verifyValidRepository(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            throw new BadRequestException(
                    "Missing repository. This operation can't be performed without a repository key.");
        }
        LocalRepoDescriptor repository = repositoryService.localRepoDescriptorByKey(repoKey);
        // With no local descriptor, a second lookup separates a repository of another kind
        // (BadRequest) from an unknown key (NotFound).
        if (repository == null) {
            //Check if repository actually exists
            if (repositoryService.repositoryByKey(repoKey) != null) {
                throw new BadRequestException("This operation can only be performed on local repositories.");
            } else {
                throw new NotFoundException("No local repository found: " + repoKey);
            }
        }
        if (repository.isBlackedOut()) {
            throw new BadRequestException("Repository '" + repoKey + "' is blacked out.");
        }
        if (!repository.getType().equals(RepoType.Opkg)) {
            throw new BadRequestException("Repository '" + repoKey + "' doesn't handle Opkg requests.");
        }
    }
}
