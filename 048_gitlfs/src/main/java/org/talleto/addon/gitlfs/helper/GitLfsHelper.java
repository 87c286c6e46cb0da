/*
 * Static helpers for Git LFS endpoints. They build an object's storage path from its oid, build
 * URLs against the server base URL, copy headers into outgoing header maps, and produce a 401
 * challenge. Lombok generates a private no-arg constructor, so the class cannot be instantiated.
 * The public message and operation constants are for callers that build error and batch responses.
 */
package org.talleto.addon.gitlfs.helper;

import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class GitLfsHelper {
    public static final String CACHE_SUFFIX = "-cache";
    private static final String AUTH_REQUIRED_MESSAGE = "Authorization Required";
    public static final String NOT_FOUND_MESSAGE = "Not Found";
    public static final String NO_DEPLOY_MESSAGE = "You do not have deploy permissions for the requested path";
    public static final String NO_READ_MESSAGE = "You do not have read permissions for the requested path";
    public static final String GIT_LFS_NOT_SUPPORTED = "Repository does not support Git LFS";
    public static final String BATCH_OPERATION_DOWNLOAD = "download";
    public static final String BATCH_OPERATION_UPLOAD = "upload";

    /**
     * Return the path where the LFS resource with the specified oid is located inside the provided repoKey
     *
     * @param repoKey key of the given repository - needs to resolve before this point
     * @param oid     to be included in the OIDs path
     * @return full path including repository and OIDs path
     */
    public static RepoPath getOidPath(String repoKey, String oid) {
        // Objects are sharded by the first two character pairs of the oid: oid "abcdef12" in repo
        // "lfs" maps to path /objects/ab/cd/abcdef12. An oid shorter than four characters makes
        // substring throw.
        return RepoPathFactory.create(repoKey,
                "/objects/" + oid.substring(0, 2) + "/" + oid.substring(2, 4) + "/" + oid);
    }

    public static String getArtifactUploadUrl(HttpServletRequest servletRequest, RepoPath oidPath, @Nullable String oid) {
        String baseUrl = getBaseUrl(servletRequest);
        // A null oid adds nothing; otherwise ";sha256=" plus the oid is appended, as in
        // base/lfs/objects/ab/cd/abcd;sha256=abcd, which matches the download form used elsewhere.
        return baseUrl + oidPath.getRepoKey() + "/" + oidPath.getPath() + (oid == null ? "" : ";sha256=" + oid);
    }

    /**
     * Tries sources in order: the request's servlet context URL, then the configured URL base if
     * it is not blank, then RepoRequests' context URL. Only the first two get a trailing slash
     * added here.
     */
    private static String getBaseUrl(@Nullable HttpServletRequest httpRequest) {
        if (httpRequest != null) {
            return PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(httpRequest));
        }
        CentralConfigDescriptor config = ContextHelper.get().getCentralConfig().getDescriptor();
        String url = config.getUrlBase();
        if (StringUtils.isNotBlank(url)) {
            return PathUtils.addTrailingSlash(url);
        }
        return RepoRequests.getServletContextUrl();
    }

    public static void addAuthHeaderIfPresent(Map<String, String> headers, @Nullable HttpServletRequest request) {
        if (request != null) {
            String authHeader = request.getHeader("Authorization");
            // A missing or blank Authorization header is not copied, leaving the map unchanged.
            if (StringUtils.isNotBlank(authHeader)) {
                headers.put("Authorization", authHeader);
            }
        }
    }

    public static void addChecksumVerificationHeader(Map<String, String> headers, String oid) {
        // Overwrites any checksum header already in the map.
        headers.put("X-Checksum-Sha256", oid);
    }

    /**
     * Returns an unbuilt builder so callers can add to it. The body is plain text, yet the type is
     * the Git LFS JSON media type.
     */
    public static Response.ResponseBuilder sendAuthChallenge(Logger log) {
        log.debug("Anonymous user trying to deploy without permissions - sending auth challenge");
        return Response.status(HttpServletResponse.SC_UNAUTHORIZED)
                .entity(AUTH_REQUIRED_MESSAGE)
                .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"Artifactory Realm\"")
                .type("application/vnd.git-lfs+json");
    }

}
