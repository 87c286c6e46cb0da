/*
 * Serves Git LFS requests against a local repository: single-object GET, existence checks, single
 * POST upload preparation, and batch upload or download. Each entry point resolves the object's
 * repository path from the repo key and oid through GitLfsHelper. It then runs verifyCanDownload
 * or verifyCanUpload, which return null when the current user may proceed, or otherwise a
 * ResponseBuilder holding an auth challenge or an error. On success it builds GitLfsJson bodies
 * with links and helper-added headers. The three injected services supply existence checks,
 * permissions and the hide-unauthorized setting.
 */
package org.talleto.addon.gitlfs.repo.handler;

import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gitlfs.helper.GitLfsHelper;
import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.Response.ok;
import static javax.ws.rs.core.Response.status;
import static org.talleto.addon.gitlfs.helper.GitLfsHelper.sendAuthChallenge;

/**
 * Handling git lfs requests to local repository
 */
@Component
public class GitLfsLocalRepoHandler implements GitLfsRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(GitLfsLocalRepoHandler.class);

    @Autowired
    RepositoryService repoService;
    @Autowired
    AuthorizationService authService;
    @Autowired
    CentralConfigService configService;

    /**
     * Generate response for get lfs object
     */
    @Override
    public Response lfsGetResponse(String repoKey, String oid, HttpServletRequest request) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);
        log.debug("Creating json response for GET oid {} --> path resolved to {}", oid, oidPath.toPath());

        // A null result means the object exists and the user can read it. Otherwise the returned
        // 404 or auth challenge is built as is, without the LFS content type that the other entry
        // points add.
        ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername());

        if (response == null) {
            // we have read permissions
            GitLfsJson foundResponse = createLfsDownloadJson(oid, request, oidPath);
            // This line is reached only after existence was confirmed, so createLfsDownloadJson
            // can safely ask for the file size.
            response = ok().entity(foundResponse).type("application/vnd.git-lfs+json");
        }

        return response.build();
    }

    /**
     * Verify Oid exists
     */
    @Override
    public Response verifyObject(String repoKey, String oid) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);

        // A missing object already yields a 404 from verifyCanDownload, the same as a hidden
        // unauthorized object.
        ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername());
        if (response == null) {
            // We have read permissions for the path, now check file exist
            if (repoService.exists(oidPath)) {
                response = status(200);
            } else {
                response = status(404);
            }
        }
        // The LFS content type is applied to every outcome here, including the error or challenge
        // returned by verifyCanDownload.
        return response.type("application/vnd.git-lfs+json").build();
    }

    /**
     * Upload response preparations
     */
    @Override
    public Response lfsPostResponse(String repoKey, GitLfsJson requestJson, HttpServletRequest request) {
        RepoPath uploadPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
        String userName = authService.currentUsername();
        log.debug("Creating json response for POST oid {} --> path resolved to {}", requestJson.oid, uploadPath.toPath());

        // A null result means deploy is allowed. Otherwise it is an auth challenge, a 403 or a
        // 404, returned unchanged apart from the content type.
        ResponseBuilder response = verifyCanUpload(uploadPath, userName);

        if (response == null) {
            // we have deploy permission
            GitLfsJson uploadResponse = createLfsUploadJson(requestJson, request, uploadPath);
            // Both branches carry the same body with an upload link. 200 tells the client the
            // object is already stored; 202 means it still has to be uploaded.
            if (repoService.exists(uploadPath)) {
                log.debug("oid in Path {} already exists - no need to re-upload", uploadPath.getPath());
                response = status(200).entity(uploadResponse);
            } else {
                response = status(202).entity(uploadResponse);
            }
        }
        return response.type("application/vnd.git-lfs+json").build();
    }

    /**
     * Batch operation upload/download
     */
    @Override
    public Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        // isBlank also covers a null operation, so the equalsIgnoreCase calls below never run on
        // null.
        if (StringUtils.isBlank(batchRequestJson.getOperation())) {
            return status(400).entity("'operation' field must be specified in batch operations.").build();
        }

        // Matching ignores case, so "UPLOAD" or "Download" are accepted. Any other value gets a
        // 501 that echoes the operation, e.g. "Unsupported operation 'verify'.".
        if (batchRequestJson.getOperation().equalsIgnoreCase("upload")) {
            return handleBatchUpload(repoKey, batchRequestJson, request);
        } else if (batchRequestJson.getOperation().equalsIgnoreCase("download")) {
            return handleBatchDownload(repoKey, batchRequestJson, request);
        } else {
            return status(501).entity(new StringBuilder("Unsupported operation '")
                    .append(batchRequestJson.getOperation()).append("'.").toString())
                    .build();
        }
    }

    /**
     * Handle upload request
     */
    private Response handleBatchUpload(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        String userName = authService.currentUsername();
        List<GitLfsJson> responseJsons = Lists.newArrayList();
        log.debug("Creating json response for batch upload request, for user {}.", userName);
        // The first object that fails the deploy check ends the whole batch, and only that
        // object's error is returned. Unlike the single POST, existence is not checked, so every
        // permitted object gets an upload link even if it is already stored.
        for (GitLfsJson requestJson : batchRequestJson.getObjects()) {
            // Check if we can deploy
            RepoPath uploadPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
            ResponseBuilder response = verifyCanUpload(uploadPath, userName);
            if (response != null) {
                return response.type("application/vnd.git-lfs+json").build();
            }
            responseJsons.add(createLfsUploadJson(requestJson, request, uploadPath));
            log.debug("Adding upload response for path {} to batch response", uploadPath.getPath());
        }
        return status(200).type("application/vnd.git-lfs+json").entity(new GitLfsBatchJson(responseJsons)).build();
    }

    /**
     * Handle download request
     */
    private Response handleBatchDownload(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        String userName = authService.currentUsername();
        List<GitLfsJson> responseJsons = Lists.newArrayList();
        log.debug("Creating json response for batch download request, for user {}.", userName);
        for (GitLfsJson requestJson : batchRequestJson.getObjects()) {
            // return a properly formatted json error if the object doesn't exist
            RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
            // A missing object becomes a per-object 404 entry with size -1, and the loop
            // continues, so one absent object does not fail the batch.
            if (!repoService.exists(oidPath)) {
                log.warn("Path {} does not exist", oidPath.toPath());
                GitLfsJson notFoundResponse = new GitLfsJson(requestJson.oid, -1L);
                responseJsons.add(notFoundResponse.error(404, "Object does not exist"));
                continue;
            }

            // Check if we can download
            ResponseBuilder response = verifyCanDownload(requestJson.oid, oidPath, userName);
            if (response != null) {
                return response.type("application/vnd.git-lfs+json").build();
            }

            responseJsons.add(createLfsDownloadJson(requestJson.oid, request, oidPath));
            log.debug("Adding download response for path {} to batch response", oidPath.getPath());
        }
        return status(200).type("application/vnd.git-lfs+json").entity(new GitLfsBatchJson(responseJsons)).build();
    }

    /**
     * Create upload response
     */
    private GitLfsJson createLfsUploadJson(GitLfsJson requestJson, HttpServletRequest request, RepoPath uploadPath) {
        // Built from the request's object, then given an upload link. The oid is passed to the URL
        // helper here, whereas the download path passes null.
        GitLfsJson uploadResponse = new GitLfsJson(requestJson);
        // create upload link
        uploadResponse.uploadLink = GitLfsHelper.getArtifactUploadUrl(request, uploadPath, requestJson.oid);
        GitLfsHelper.addAuthHeaderIfPresent(uploadResponse.uploadHeaders, request);
        return uploadResponse;
    }

    /**
     * Create download response
     */
    private GitLfsJson createLfsDownloadJson(String oid, HttpServletRequest request, RepoPath oidPath) {
        // getFileInfo is called only after both callers have confirmed the path exists, so the
        // size lookup targets an existing file.
        GitLfsJson foundResponse = new GitLfsJson(oid, repoService.getFileInfo(oidPath).getSize());
        foundResponse.downloadLink = GitLfsHelper.getArtifactUploadUrl(request, oidPath, null);
        GitLfsHelper.addAuthHeaderIfPresent(foundResponse.downloadHeaders, request);
        return foundResponse;
    }

    /**
     * Verify user can perform download
     * @return ResponseBuilder with error message if user can't download
     */
    private ResponseBuilder verifyCanDownload(String oid, RepoPath oidPath, String userName) {
        // Null is the success signal that every caller checks for, so this stays null unless an
        // error or challenge is produced.
        ResponseBuilder response = null;
        String errorMessage = null;
        // Existence is checked before permissions, so a missing object gives a 404 even for an
        // anonymous user, who then gets no auth challenge.
        if (!repoService.exists(oidPath)) {
            errorMessage = new StringBuilder("oid ").append(oid).append(" doesn't exist.").toString();
        } else if (!authService.canRead(oidPath)) {
            // An anonymous user without read access is challenged for credentials at once, which
            // skips the 404 mapping below.
            if (authService.isAnonymous()) {
                return GitLfsHelper.sendAuthChallenge();
            } else {
                log.warn("User {} doesn't have read permissions for path {}", userName, oidPath.toPath());
                // With the hide setting on, an unreadable object gets exactly the same message as
                // a missing one. Authenticated users therefore cannot tell the two cases apart.
                if (configService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
                    // if system configured to hide existence of unauthorized resources, report the object as missing
                    errorMessage = new StringBuilder("oid ").append(oid).append(" doesn't exist.").toString();
                } else {
                    errorMessage = new StringBuilder("You lack the appropriate authorization to get object " +
                            "in path ").append(oidPath.toPath()).toString();
                }
            }
        }

        // Both the missing case and the unauthorized case become 404. No 403 is ever produced on
        // the download side.
        if (StringUtils.isNotBlank(errorMessage)) {
            // there is something to report, let's set the error message
            response = status(404).entity(errorMessage);
        }

        return response;
    }

    /**
     * Validate that user is able to upload to upload path.
     * @return null if upload is allowed, otherwise an auth challenge or an error response
     */
    private ResponseBuilder verifyCanUpload(RepoPath uploadPath, String userName) {
        ResponseBuilder response = null;
        // An anonymous user without deploy rights is challenged. An authenticated user without
        // deploy rights gets 403 if they can read the path, or 404 if they cannot, so users
        // without read access are not told that the path is there.
        if (authService.isAnonymous() && !authService.canDeploy(uploadPath)) {
            // Anonymous user needs to authenticate
            log.debug("Anonymous user trying to deploy without permissions - " +
                    "prompting for credentials");
            response = sendAuthChallenge();
        } else if (!authService.canDeploy(uploadPath)) {
            // Authenticated user, no deploy permissions

            if (authService.canRead(uploadPath)) {
                // Have read permissions, don't have deploy permissions -> 403
                log.warn("User {}, has no deploy permissions on path {}. aborting upload", userName, uploadPath.toPath());
                response = status(403).entity("You do not have deploy permissions for the requested path");
            } else {
                // Don't have read and deploy permissions -> 404
                log.warn("User {}, has no deploy and no read and no deploy permissions on path {}. aborting upload",
                        userName, uploadPath.toPath());
                response = status(404).entity("Not Found");
            }
        }
        return response;
    }
}
