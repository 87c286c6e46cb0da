/*
 * Answers Git LFS requests for a local repository: single-object GET and verify, single-object
 * POST upload, and batch upload or download. Each entry point maps the oid to a repository path
 * with GitLfsHelper.getOidPath and runs a permission check before building any object JSON. The
 * check returns a ResponseBuilder to refuse, or null to let the request go on. Batch upload sends
 * every object through handleRequestJsonUpload, which adds entries to one shared list. Per object,
 * a 403 or 404 refusal becomes an error entry, while any other refusal replaces the whole batch
 * response.
 */
package org.talleto.addon.gitlfs.repo.handler;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gitlfs.helper.GitLfsHelper;
import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose authService and repoService come from AbstractGitLfsRepoHandler, since
 * this class declares neither.
 */
@Component
public class GitLfsLocalRepoHandlerImpl extends AbstractGitLfsRepoHandler implements GitlLfsLocalRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(GitLfsLocalRepoHandlerImpl.class);

    @Override
    public Response lfsGetResponse(String repoKey, String oid, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);
        if (log.isDebugEnabled())
            log.debug("Creating json response for GET oid {} --> path resolved to {}", oid, oidPath.toPath());

        // A non-null builder is a refusal and is returned as it stands; only when it is null is
        // the download JSON built and sent as 200 with the LFS media type.
        ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername(), true);
        if (response==null){
            GitLfsJson foundResponse = createLfsDownloadJson(oid, servletRequest, oidPath);
            response = Response.ok().entity(foundResponse).type("application/vnd.git-lfs+json");
        }

        return response.build();
    }


    @Override
    public Response verifyObject(String repoKey, String oid, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);

        // The permission check runs before the existence check, so a refused caller gets the
        // refusal even for an object that is missing.
        ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername(), true);
        if (response == null) {
            if (repoService.exists(oidPath)) {
                response = Response.status(200);
            } else {
                response = Response.status(404);
            }
        }

        // The LFS content type is set on every outcome here: the refusal, 200 and 404.
        return response.type("application/vnd.git-lfs+json").build();
    }

    @Override
    public Response lfsPostResponse(String repoKey, GitLfsJson requestJson, HttpServletRequest request) {
        RepoPath uploadPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
        String userName = authService.currentUsername();

        log.debug("Creating json response for POST oid {} --> path resolved to {}", requestJson.oid, uploadPath.toPath());
        // Null means the user may deploy to uploadPath; otherwise the builder holds an auth
        // challenge, a 403 or a 404.
        ResponseBuilder response = verifyCanUpload(uploadPath, userName, requestJson.oid);
        if (response == null) {
            // The JSON is built before the existence test because createLfsUploadJson leaves out
            // the upload link and headers for an existing path. That same object then serves as
            // the 200 body for a stored object and the 202 body for a missing one.
            GitLfsJson uploadResponse = createLfsUploadJson(requestJson, request, uploadPath);

            if (repoService.exists(uploadPath)) {
                // If artifact is already exist don't do upload, by the git-lfs protocol its the client responsibility to issue upload request for every file in the batch
                // or single-file response
                log.debug("oid in Path {} already exists - no need to re-upload", uploadPath.getPath());
                response = Response.status(200).entity(uploadResponse);
            } else {
                // 202 tells the client that the object is not stored yet and that it should use
                // the upload link in the entity.
                response = Response.status(202).entity(uploadResponse);
            }
        }
        return response.type("application/vnd.git-lfs+json").build();
    }


    @Override
    public Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchRequestJson,
                                     HttpServletRequest request, HttpServletResponse httpResponse) {
        // A null, empty or whitespace-only operation is rejected with a plain-text 400 that has no
        // LFS media type.
        if (StringUtils.isBlank(batchRequestJson.getOperation())) {
            return Response.status(400).entity("'operation' field must be specified in batch operations.").build();
        }

        // The match ignores case, so "UPLOAD" and "Upload" both go to the upload path.
        if (batchRequestJson.getOperation().equalsIgnoreCase("upload")) {
            return handleBatchUpload(repoKey, batchRequestJson, request);
        }

        if (batchRequestJson.getOperation().equalsIgnoreCase("download")) {
            return handleBatchDownload(repoKey, batchRequestJson, request);
        }

        // Any other operation, for example "verify", gets a plain-text 501 that names the
        // operation.
        return Response.status(501).entity("Unsupported operation '" + batchRequestJson.getOperation() + "'.").build();
    }

    /**
     * Collects one entry per requested object in responseJsons, which every call to
     * handleRequestJsonUpload appends to. An empty object list yields a 200 batch with no entries.
     */
    private Response handleBatchUpload(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        String userName = authService.currentUsername();
        List<GitLfsJson> responseJsons = Lists.newArrayList();

        log.debug("Creating json response for batch upload request, for user: '{}'.", userName);
        for (GitLfsJson requestJson : batchRequestJson.getObjects()) {
            Response verifyCanUploadResponse = handleRequestJsonUpload(repoKey, request, userName, responseJsons, requestJson);
            // The first non-200 result ends the loop and is returned in place of the batch, so
            // entries already gathered are dropped.
            if (verifyCanUploadResponse.getStatus() != 200) {
                return verifyCanUploadResponse;
            }
        }
        return Response.status(200).type("application/vnd.git-lfs+json").entity(new GitLfsBatchJson(responseJsons)).build();
    }

    /**
     * Returns a status signal rather than the response sent to the client. 200 means this object
     * was handled and the batch may go on. Any other status is the refusal that handleBatchUpload
     * returns as is.
     */
    private Response handleRequestJsonUpload(String repoKey, HttpServletRequest request, String userName,
                                 List<GitLfsJson> responseJsons, GitLfsJson requestJson) {
        RepoPath uploadPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
        ResponseBuilder response = verifyCanUpload(uploadPath, userName, requestJson.oid);
        if (response != null) {
            Response verifyCanUploadResponse = response.build();
            // Only 403 (readable but not deployable) and 404 become per-object errors. Any other
            // refusal, such as the auth challenge for anonymous users when it carries neither
            // status, aborts the batch.
            if (verifyCanUploadResponse.getStatus() != 404 && verifyCanUploadResponse.getStatus() != 403){
                return verifyCanUploadResponse;
            }
            handleUploadObject(responseJsons, uploadPath, verifyCanUploadResponse);
        } else {
            responseJsons.add(createLfsUploadJson(requestJson, request, uploadPath));
            log.debug("Adding upload response for path {} to batch response", uploadPath.getPath());
        }
        // This 200 is only a signal to the loop; the per-object result is already in
        // responseJsons.
        return Response.status(200).build();
    }

    /**
     * Copies the error JSON that verifyCanUpload put in the entity into the batch list. If the
     * entity is not a GitLfsJson, or reading it throws, nothing is added, so the object has no
     * entry while the batch goes on.
     */
    private void handleUploadObject(List<GitLfsJson> responseJsons, RepoPath uploadPath, Response verifyCanUploadResponse) {
        try {
            Object entity = verifyCanUploadResponse.getEntity();
            if (entity instanceof GitLfsJson) {
                GitLfsJson gitLfsJson = (GitLfsJson) entity;
                // An error message is logged only when it is present and not blank; the entry is
                // added either way.
                if (gitLfsJson.getError() != null && !StringUtils.isBlank(gitLfsJson.getError().getMessage())) {
                    log.debug("Adding failed upload response for path {} to batch response: {}", uploadPath.getPath(), gitLfsJson.getError().getMessage());
                } else {
                    log.debug("Adding failed upload response for path {} to batch response", uploadPath.getPath());
                }
                responseJsons.add(gitLfsJson);
            } else {
                log.error("Extraction of \"verifyCanUpload\" response has failed, unsupported entity");
                log.debug("Entity: {}", entity.getClass());
            }
        } catch(Exception e) {
            log.error("Extraction of \"verifyCanUpload\" response has failed");
            log.debug("Cause: {}",e.getMessage());
        }
    }

    /**
     * Checks each object in order: existence, then read permission, then builds the download JSON.
     * A missing object is reported as 404 before any permission check.
     */
    private Response handleBatchDownload(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        String userName = authService.currentUsername();
        List<GitLfsJson> responseJsons = Lists.newArrayList();

        log.debug("Creating json response for batch download request, for user: '{}'.", userName);
        for (GitLfsJson requestJson : batchRequestJson.getObjects()) {
            RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
            if (!repoService.exists(oidPath)) {
                if (log.isWarnEnabled())
                    log.warn("Path {} does not exist", oidPath.toPath());
                // create response of an invalid path with size -1, we can't get file info if file doesn't exist

                GitLfsJson notFoundResponse = new GitLfsJson(requestJson.oid, -1);
                responseJsons.add(notFoundResponse.registerError(404, "Object does not exist"));
                continue;
            }

            if (!authService.canRead(oidPath)) {
                // An anonymous caller with anonymous access enabled gets an auth challenge for the
                // whole batch, dropping every entry collected so far. Other callers who cannot
                // read get a per-object entry from handleNoPermissionDownload, and the loop goes
                // on.
                if (authService.isAnonymous() && authService.isAnonAccessEnabled()) {
                    return GitLfsHelper.sendAuthChallenge(log).build();
                }
                responseJsons.add(handleNoPermissionDownload(requestJson, oidPath));
                continue;
            }
            responseJsons.add(createLfsDownloadJson(requestJson.oid, request, oidPath));
            log.debug("Adding download response for path {} to batch response", oidPath.getPath());
        }

        return Response.status(200).type("application/vnd.git-lfs+json").entity(new GitLfsBatchJson(responseJsons)).build();

    }

    /**
     * Copies the request JSON through the GitLfsJson copy constructor. For a path that already
     * exists it returns that copy with no upload link, which by the protocol tells the client not
     * to upload.
     */
    private GitLfsJson createLfsUploadJson(GitLfsJson requestJson, HttpServletRequest request, RepoPath uploadPath) {
        GitLfsJson uploadResponse = new GitLfsJson(requestJson);
        if (repoService.exists(uploadPath)) {
            // If artifact already exists don't do upload, by the git-lfs protocol its the client responsibility to issue upload request for every file in the batch or single request
            return uploadResponse;
        }
        uploadResponse.uploadLink = GitLfsHelper.getArtifactUploadUrl(request, uploadPath, requestJson.oid);
        // The caller's auth header is forwarded only if the request has one, and the checksum
        // header is derived from the oid.
        GitLfsHelper.addAuthHeaderIfPresent(uploadResponse.uploadHeaders, request);
        GitLfsHelper.addChecksumVerificationHeader(uploadResponse.uploadHeaders, requestJson.oid);
        return uploadResponse;
    }

    /**
     * Returns null when the user may deploy to uploadPath; otherwise it picks a refusal. An
     * anonymous user gets an auth challenge. A user who can read but not deploy gets 403 "You do
     * not have deploy permissions". A user who can do neither gets 404 "Not Found", which does not
     * reveal whether the object exists. Both error JSONs carry size -1.
     */
    @Nullable
    private ResponseBuilder verifyCanUpload(RepoPath uploadPath, String userName, String oid) {
        if (!authService.canDeploy(uploadPath)) {
            if (authService.isAnonymous()) {
                return GitLfsHelper.sendAuthChallenge(log);
            } else if (authService.canRead(uploadPath)) {
                log.warn("The user: '{}', has no deploy permissions on path {}.", userName, uploadPath.toPath());
                GitLfsJson notFoundResponse = new GitLfsJson(oid, -1);
                return Response.status(403).entity(
                        notFoundResponse.registerError(403, "You do not have deploy permissions for the requested path")
                );
            }
            GitLfsJson notFoundResponse = new GitLfsJson(oid, -1);
            return Response.status(404).entity(
                    notFoundResponse.registerError(404, "Not Found")
            );
        }
        return null;
    }

}
