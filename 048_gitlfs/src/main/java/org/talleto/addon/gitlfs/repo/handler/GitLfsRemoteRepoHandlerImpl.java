/*
 * Answers Git LFS requests for a remote repository, where an object may first have to be fetched
 * from the remote URL before it can be described. GET, verify and batch download each resolve the
 * oid path, check download permission, and look up the RemoteRepoDescriptor. They then drive
 * DownloadService through downloadResource into a throwaway JerseyArtifactoryResponse, whose
 * status alone decides found (200) or not found (404). Object sizes are read from the same oid
 * under repoKey + "-cache", while download links point at the path under the remote key. Batch
 * requests support only "download".
 */
package org.talleto.addon.gitlfs.repo.handler;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gitlfs.helper.GitLfsHelper;
import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.InternalStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitLfsRemoteRepoHandlerImpl extends AbstractGitLfsRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(GitLfsRemoteRepoHandlerImpl.class);
    /**
     * Used only by downloadResource, to fetch or probe objects at the remote's URL.
     */
    @Autowired
    private DownloadService downloadService;

    @Override
    public Response lfsGetResponse(String repoKey, String oid, HttpServletRequest request, HttpServletResponse response) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);
        log.debug("Creating json response for GET oid {} --> path resolved to {}",
                oid, oidPath.toPath());

        // The false flag differs from the local handler's true; a refusal is returned before any
        // remote contact.
        ResponseBuilder responseInner = verifyCanDownload(oid, oidPath, authService.currentUsername(), false);
        if (responseInner != null) {
            return responseInner.build();
        }

        // GET does not test whether the object already exists; whenever a descriptor is found it
        // goes through the fetch in createResponseWithUrl.
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor != null) {

            return createResponseWithUrl(repoKey, oid, request, oidPath, remoteRepoDescriptor);

        } else {
            log.error("Remote repository '{}' does not exist", repoKey);
            return Response.status(404).type("application/vnd.git-lfs+json").build();
        }
    }

    /**
     * This method create a response rendered from object existing in cache
     * @param repoKey - The remote repository key
     * @param oid - The object id
     * @param request - The http request
     * @param oidPath - The original repo path
     * @param remoteRepoDescriptor - The remote repository descriptor
     */
    private Response createResponseWithUrl(String repoKey, String oid, HttpServletRequest request, RepoPath oidPath, RemoteRepoDescriptor remoteRepoDescriptor) {
        // checkOnly is false here, so downloadResource asks for a GET in place of a HEAD.
        String alternateUrl = getAlternateUrl(repoKey, oidPath, remoteRepoDescriptor);
        JerseyArtifactoryResponse dummyResponse = new JerseyArtifactoryResponse();
        downloadResource(oidPath, alternateUrl, dummyResponse, false);
        dummyResponse.release();
        // The status is read after release() and is the only signal used; 200 means the object can
        // be described, anything else becomes a bare 404.
        if (200 == dummyResponse.getStatus()) {
            // The original path is used for the link and the "-cache" path for the size. For
            // repoKey "r", the size comes from the oid path under "r-cache".
            GitLfsJson foundResponse = createLfsDownloadJson(oid, request, oidPath, GitLfsHelper.getOidPath(repoKey + "-cache", oid));
            return Response.ok().entity(foundResponse).type("application/vnd.git-lfs+json").build();
        } else {
            log.debug("Cache lookup for '{}' has failed with error {}", request.getRequestURI(), dummyResponse.getStatus());
            return Response.status(404).type("application/vnd.git-lfs+json").build();
        }
    }

    /**
     * Builds download JSON from two paths: the size comes from getFileInfo on cacheOidPath, and
     * the download link is built from originalOidPath with a null oid. The caller's auth header is
     * copied only if present.
     */
    private GitLfsJson createLfsDownloadJson(String oid, HttpServletRequest request, RepoPath originalOidPath, RepoPath cacheOidPath) {
        GitLfsJson foundResponse = new GitLfsJson(oid, repoService.getFileInfo(cacheOidPath).getSize());
        foundResponse.downloadLink = GitLfsHelper.getArtifactUploadUrl(request, originalOidPath, null);
        GitLfsHelper.addAuthHeaderIfPresent(foundResponse.downloadHeaders, request);
        return foundResponse;
    }

    @Override
    public Response verifyObject(String repoKey, String oid, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, oid);
        ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername(), false);
        if (response == null) {
            // An object already present is confirmed with 200 without contacting the remote.
            if (repoService.exists(oidPath)) {
                response = Response.status(200);
            } else {
                RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
                if (remoteRepoDescriptor != null) {
                    response = createObjectVerifyResponse(repoKey, httpServletRequest, oidPath, remoteRepoDescriptor);

                } else {
                    // A missing descriptor gives a 404 with the LFS media type.
                    log.error("Remote repository '" + repoKey + "' is not exist");
                    response = Response.status(404);
                }
            }
        }

        return response.type("application/vnd.git-lfs+json").build();
    }

    /**
     * This method create a response rendered from object existing in cache
     * @param repoKey - The remote repository key
     * @param httpServletRequest - The http request
     * @param oidPath - The original repo path
     * @param remoteRepoDescriptor - The remote repository descriptor
     */
    private ResponseBuilder createObjectVerifyResponse(String repoKey, HttpServletRequest httpServletRequest, RepoPath oidPath, RemoteRepoDescriptor remoteRepoDescriptor) {
        // Uses checkOnly true, so setReplaceHeadRequestWithGet gets false and the HEAD request is
        // kept as it is.
        String alternateUrl = getAlternateUrl(repoKey, oidPath, remoteRepoDescriptor);
        JerseyArtifactoryResponse dummyResponse = new JerseyArtifactoryResponse();
        downloadResource(oidPath, alternateUrl, dummyResponse, true);
        dummyResponse.release();
        ResponseBuilder response;
        if (200 == dummyResponse.getStatus()) {
            response = Response.status(200);
        } else {
            log.debug("Cache lookup for '{}' has failed with error {}", httpServletRequest.getRequestURI(), dummyResponse.getStatus());
            response = Response.status(404);
        }
        return response;
    }

    @Override
    public Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchRequestJson,
                                     HttpServletRequest request, HttpServletResponse response) {
        // A blank operation gets a plain-text 400, as in the local handler.
        if (StringUtils.isBlank(batchRequestJson.getOperation())) {
             return Response.status(400).entity("'operation' field must be specified in batch operations.").build();
        }

        // Matching ignores case; "upload" and every other value fall through to 501.
        if (batchRequestJson.getOperation().equalsIgnoreCase("download")) {
            return handleBatchDownload(repoKey, batchRequestJson, request);
        }

       return  Response.status(501).entity("Unsupported operation '" + batchRequestJson.getOperation() + "'.").build();

    }

    /**
     * The descriptor is looked up once for the whole batch; without it the batch gets a bare 404
     * and no object is checked.
     */
    private Response handleBatchDownload(String repoKey, GitLfsBatchJson batchRequestJson, HttpServletRequest request) {
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor != null) {
            String userName = authService.currentUsername();
            List<GitLfsJson> responseJsons = Lists.newArrayList();

            log.debug("Creating json response for batch download request, for user: '{}'.", userName);
            for (GitLfsJson requestJson : batchRequestJson.getObjects()) {
                int handleRequestCode = handleRequestJsonDownload(repoKey, request, remoteRepoDescriptor, responseJsons, requestJson);
                // Only 401 aborts the batch, replacing every collected entry with an auth
                // challenge; other results already added their entry.
                if (handleRequestCode == 401){
                    return GitLfsHelper.sendAuthChallenge(log).build();
                }
            }

            return Response.status(200).type("application/vnd.git-lfs+json").entity(new GitLfsBatchJson(responseJsons)).build();
        } else {
            log.error("Remote repository '" + repoKey + "' is not exist");
            return Response.status(404).type("application/vnd.git-lfs+json").build();
        }
    }

    /**
     * Adds at most one entry per object and returns a code for the loop. The cases are checked in
     * order: not present, which goes to the remote fetch; present but unreadable; readable. It
     * returns 401 only for anonymous callers with anonymous access enabled, and 200 in every other
     * case.
     */
    private int handleRequestJsonDownload(String repoKey, HttpServletRequest request, RemoteRepoDescriptor remoteRepoDescriptor, List<GitLfsJson> responseJsons, GitLfsJson requestJson) {
        RepoPath oidPath = GitLfsHelper.getOidPath(repoKey, requestJson.oid);
        if (!repoService.exists(oidPath)) {
            handleDownloadObjectNotInCache(repoKey, request, remoteRepoDescriptor, responseJsons, requestJson, oidPath);
        } else if (!authService.canRead(oidPath)) {
            if (authService.isAnonymous() && authService.isAnonAccessEnabled()) {
                return 401;
            }
            responseJsons.add(handleNoPermissionDownload(requestJson, oidPath));
        } else {
            // The size is read from the "-cache" path, while the link points at the remote path.
            RepoPath oidCachePath = GitLfsHelper.getOidPath(repoKey + "-cache", requestJson.oid);
            responseJsons.add(createLfsDownloadJson(requestJson.oid, request, oidPath, oidCachePath));
            log.debug("Adding download response for path {} to batch response", oidPath.getPath());
        }
        return 200;
    }

    /**
     * Tries to fetch a missing object through the remote URL. On status 200 it adds download JSON
     * sized from the cache path; on any other status it adds a 404 error entry with size -1.
     */
    private void handleDownloadObjectNotInCache(String repoKey, HttpServletRequest request, RemoteRepoDescriptor remoteRepoDescriptor, List<GitLfsJson> responseJsons, GitLfsJson requestJson, RepoPath oidPath) {
        String alternateUrl = getAlternateUrl(repoKey, oidPath, remoteRepoDescriptor);
        JerseyArtifactoryResponse dummyResponse = new JerseyArtifactoryResponse();
        log.debug("Path {} does not exist, checking remote/cache at '{}'...", oidPath.toPath(), alternateUrl);
        // Artifact doesn't exist, try to fetch it through the remote/cache
        downloadResource(oidPath, alternateUrl, dummyResponse, false);
        dummyResponse.release();
        if (200 == dummyResponse.getStatus()) {
            RepoPath cacheOidPath = GitLfsHelper.getOidPath(repoKey + "-cache", requestJson.oid);
            responseJsons.add(createLfsDownloadJson(requestJson.oid, request, oidPath, cacheOidPath));
        } else {
            // Still doesn't exist in local or cache repositories
            log.debug("Cache lookup for '{}' has failed with error {}", request.getRequestURI(), dummyResponse.getStatus());

            GitLfsJson notFoundResponse = new GitLfsJson(requestJson.oid, -1);
            responseJsons.add(notFoundResponse.registerError(404, "Object does not exist"));
        }
    }

    /**
     * Joins the descriptor URL with the oid path string, after replaceLast is given repoKey + ":"
     * to drop. A slash is added only when the URL lacks a trailing one, so a URL ending in "/" and
     * one without it yield the same result.
     */
    private String getAlternateUrl(String repoKey, RepoPath oidPath, RemoteRepoDescriptor remoteRepoDescriptor) {
        return remoteRepoDescriptor.getUrl() +
                (remoteRepoDescriptor.getUrl().endsWith("/") ? "" : "/") +
                InternalStringUtils.replaceLast(oidPath.toString(), repoKey + ":", "");
    }

    private void downloadResource(RepoPath oidPath, String alternateUrl, ArtifactoryResponse dummyResponse, boolean checkOnly) {
        // Builds an internal request for oidPath with redirects disabled and points it at
        // alternateUrl in place of the remote's default location.
        InternalArtifactoryRequest cacheRequest = InternalRequestFactory.createInternalRequestDisableRedirect(oidPath);
        cacheRequest.setAlternativeRemoteDownloadUrl(alternateUrl);
        // Passing !checkOnly means a real fetch (checkOnly false) turns HEAD into GET, while a
        // probe (checkOnly true) keeps HEAD.
        cacheRequest.setReplaceHeadRequestWithGet(!checkOnly);

        try {
            downloadService.process(cacheRequest, dummyResponse);
        } catch (RestException | IOException e) {
            // This means failure to download from remote or cache
            log.debug("Failed to download {} to cache: {}", oidPath, e.getMessage());
        }
    }
}
