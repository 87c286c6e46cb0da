/*
 * Exposes the Git LFS REST endpoints under the lfs path: download, verify, upload and batch. Each
 * endpoint checks the repository type by key and passes the request to the local, remote or
 * virtual handler, answering 400 when no type matches. Download, upload and batch first answer 404
 * for unknown keys. The servlet request and response are injected into the instance and passed on
 * to the handlers, which build the actual Git LFS responses.
 */
package org.talleto.addon.gitlfs.rest;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.gitlfs.helper.GitLfsRepositoryTypeHelper;
import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.addon.gitlfs.repo.handler.GitLfsLocalRepoHandlerImpl;
import org.talleto.addon.gitlfs.repo.handler.GitLfsRemoteRepoHandlerImpl;
import org.talleto.addon.gitlfs.repo.handler.GitLfsVirtualRepoHandlerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
@Path("lfs")
@RolesAllowed({"admin", "user"})
public class GitLfsResource {

    private static final Logger log = LoggerFactory.getLogger(GitLfsResource.class);
    // SLF4J pattern; the placeholder is filled with the repository key.
    private static final String ERR_UNSUPPORTED_REPO = "Unsupported Git LFS repository request for '{}'";

    @Context
    private HttpServletRequest httpRequest;

    @Context
    private HttpServletResponse httpResponse;

    private GitLfsRepositoryTypeHelper repoTypeHelper;

    private GitLfsLocalRepoHandlerImpl localRepoHandler;

    private GitLfsRemoteRepoHandlerImpl remoteRepoHandler;

    private GitLfsVirtualRepoHandlerImpl virtualRepoHandler;

    // All four collaborators are supplied through this constructor, so none of them is unset once
    // the resource exists.
    @Autowired
    public GitLfsResource(GitLfsRepositoryTypeHelper repoTypeHelper, GitLfsLocalRepoHandlerImpl localRepoHandler,
            GitLfsRemoteRepoHandlerImpl remoteRepoHandler, GitLfsVirtualRepoHandlerImpl virtualRepoHandler) {
        this.repoTypeHelper = repoTypeHelper;
        this.localRepoHandler = localRepoHandler;
        this.remoteRepoHandler = remoteRepoHandler;
        this.virtualRepoHandler = virtualRepoHandler;
    }


    /**
     * Find and download the object by OID
     *
     * @param repoKey Repository to get the object from
     * @param oid     OID of object to retrieve
     */
    @GET
    @Path("{repoKey}/objects/{OID}")
    @Produces("application/vnd.git-lfs+json")
    public Response download(@PathParam("repoKey") String repoKey, @PathParam("OID") String oid) {
        // Existence is checked before type, so unknown keys get a plain-text 404 instead of the
        // 400 fallback below.
        if (!repoTypeHelper.isExists(repoKey)) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity("Not Found").build();
        }
        // Type checks run in the order local, remote, virtual, and the first match handles the
        // request.
        if (repoTypeHelper.isLocal(repoKey)) {
            return localRepoHandler.lfsGetResponse(repoKey, oid, httpRequest, httpResponse);
        }
        if (repoTypeHelper.isRemote(repoKey)) {
            return remoteRepoHandler.lfsGetResponse(repoKey, oid, httpRequest, httpResponse);
        }
        if (repoTypeHelper.isVirtual(repoKey)) {
            return virtualRepoHandler.lfsGetResponse(repoKey, oid, httpRequest, httpResponse);
        }
        log.error(ERR_UNSUPPORTED_REPO, repoKey);
        // Reached for an existing key that none of the three type checks accepts.
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Repository does not support Git LFS").build();
    }

    /**
     * Verify the upload of the object by OID
     *
     * @param repoKey - Repository key for verifying object
     * @param oid     OID of object to verify
     */
    @POST
    @Path("{repoKey}/objects/{OID}/verify")
    public Response verify(@PathParam("repoKey") String repoKey, @PathParam("OID") String oid) {
        // Here the type checks run directly, and a key that none of them accepts ends in the 400
        // below.
        if (repoTypeHelper.isLocal(repoKey)) {
            return localRepoHandler.verifyObject(repoKey, oid, httpRequest, httpResponse);
        }

        if (repoTypeHelper.isRemote(repoKey)) {
            return remoteRepoHandler.verifyObject(repoKey, oid, httpRequest, httpResponse);
        }

        if (repoTypeHelper.isVirtual(repoKey)) {
            return virtualRepoHandler.verifyObject(repoKey, oid, httpRequest, httpResponse);
        }

        log.error(ERR_UNSUPPORTED_REPO, repoKey);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Repository does not support Git LFS").build();
    }


    /**
     * Upload an object
     *
     * @param repoKey - To which repository to upload the object
     * @param lfsJson Meta information from client about the LFS object
     */
    @POST
    @Path("{repoKey}/objects")
    @Consumes({"application/vnd.git-lfs+json", MediaType.APPLICATION_JSON})
    @Produces("application/vnd.git-lfs+json")
    public Response upload(@PathParam("repoKey") String repoKey, GitLfsJson lfsJson) {
        if (!repoTypeHelper.isExists(repoKey)) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity("Not Found").build();
        }
        // Remote repositories are not offered single-object upload, so their keys fall through to
        // the 400 below.
        if (repoTypeHelper.isLocal(repoKey)) {
            return localRepoHandler.lfsPostResponse(repoKey, lfsJson, httpRequest);
        }
        if (repoTypeHelper.isVirtual(repoKey)) {
            return virtualRepoHandler.lfsPostResponse(repoKey, lfsJson, httpRequest);
        }
        log.error(ERR_UNSUPPORTED_REPO, repoKey);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Repository does not support Git LFS").build();
    }

    // Handles a Git LFS batch request, whose operation field the virtual handler reads to choose
    // between upload and other handling. No @Consumes is declared, so the request media type is
    // not restricted here.
    @POST
    @Path("{repoKey}/objects/batch")
    @Produces("application/vnd.git-lfs+json")
    public Response batchOperation(@PathParam("repoKey") String repoKey, GitLfsBatchJson batchLfsJson) {
        if (!repoTypeHelper.isExists(repoKey)) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity("Not Found").build();
        }
        if (repoTypeHelper.isLocal(repoKey)) {
            return localRepoHandler
                    .lfsBatchResponse(repoKey, batchLfsJson, httpRequest, httpResponse);
        }
        if (repoTypeHelper.isRemote(repoKey)) {
            return remoteRepoHandler.lfsBatchResponse(repoKey, batchLfsJson, httpRequest, httpResponse);
        }
        if (repoTypeHelper.isVirtual(repoKey)) {
            // Virtual keys go to the walk across member repositories, where results from several
            // members are merged.
            return virtualRepoHandler.lfsBatchResponse(repoKey, batchLfsJson, httpRequest, httpResponse);
        }
        log.error(ERR_UNSUPPORTED_REPO, repoKey);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Repository does not support Git LFS").build();
    }

}
