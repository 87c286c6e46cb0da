/*
 * Base for Git LFS repository handlers. It shares the injected repository, authorization and
 * configuration services, plus three package-private steps. These build a download entry for a
 * stored object, check whether the current user may download it, and build the error entry for a
 * denied read. verifyCanDownload returns null when the download may proceed and a ready response
 * builder otherwise. Callers must test for null before building a download entry.
 */
package org.talleto.addon.gitlfs.repo.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gitlfs.helper.GitLfsHelper;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractGitLfsRepoHandler implements GitLfsRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(AbstractGitLfsRepoHandler.class);

    @Autowired
    protected RepositoryService repoService;

    @Autowired
    AuthorizationService authService;

    @Autowired
    private CentralConfigService configService;

    GitLfsJson createLfsDownloadJson(String oid, HttpServletRequest request, RepoPath oidPath) {
        // Size comes from the stored file info, so the object must already exist at oidPath. The
        // link carries no sha256 suffix and reuses the caller's Authorization header.
        GitLfsJson foundResponse = new GitLfsJson(oid, this.repoService.getFileInfo(oidPath).getSize());
        foundResponse.downloadLink = GitLfsHelper.getArtifactUploadUrl(request, oidPath, null);
        GitLfsHelper.addAuthHeaderIfPresent(foundResponse.downloadHeaders, request);
        return foundResponse;
    }

    Response.ResponseBuilder verifyCanDownload(final String oid, RepoPath oidPath, String userName,
            boolean checkExistence) {
        Response.ResponseBuilder response = null;
        String errorMessage = null;
        // Existence is checked only when asked; a missing object skips the read check entirely.
        if (checkExistence && !this.repoService.exists(oidPath)) {
            errorMessage = "oid " + oid + " doesn't exist.";
        } else if (!this.authService.canRead(oidPath)) {
            // Anonymous users get the 401 challenge directly, skipping the 404 path.
            if (authService.isAnonymous()) {
                return GitLfsHelper.sendAuthChallenge(log);
            }
            log.warn("The user: '{}' doesn't have read permissions for path {}", userName, oidPath.toPath());
            // When unauthorized resources are hidden, the denial reads the same as a missing oid;
            // both messages still end in a 404.
            if (configService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
                errorMessage = "oid " + oid + " doesn't exist.";
            } else {
                errorMessage = "You lack the appropriate authorization to get object in path " +
                        oidPath.toPath();
            }
        }
        if (StringUtils.isNotBlank(errorMessage)) {
            response = Response.status(HttpServletResponse.SC_NOT_FOUND).entity(errorMessage);
        }
        return response;
    }

    GitLfsJson handleNoPermissionDownload(GitLfsJson requestJson, RepoPath oidPath) {
        String currentUsername = authService.currentUsername();
        GitLfsJson notFoundResponse;
        // Hidden mode reports 404 Not Found, otherwise 403 with the read-permission message. Both
        // entries carry size -1 and log the same warning.
        if (configService.getMutableDescriptor().getSecurity().isHideUnauthorizedResources()) {
            log.warn("The user: '{}' doesn't have read permissions on Path {}", currentUsername, oidPath.toPath());
            notFoundResponse = new GitLfsJson(requestJson.oid, -1L);
            return notFoundResponse.registerError(HttpServletResponse.SC_NOT_FOUND, GitLfsHelper.NOT_FOUND_MESSAGE);
        }
        log.warn("The user: '{}' doesn't have read permissions on Path {}", currentUsername, oidPath.toPath());
        notFoundResponse = new GitLfsJson(requestJson.oid, -1L);
        return notFoundResponse.registerError(HttpServletResponse.SC_FORBIDDEN, GitLfsHelper.NO_READ_MESSAGE);
    }
}
