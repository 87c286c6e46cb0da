/*
 * Base for fetchers that serve Go module files, meaning .mod files and version zips, from a remote
 * repository. Subclasses supply the source-specific download URLs, request headers and the mapping
 * from module version to git revision. pullMod and pullVersion address files as
 * "<package>/@v/<version><extension>" in the remote repository, attach the subclass URL as the
 * alternative remote download URL, and run the download. After a successful download, Go
 * properties derived from project name and version are copied onto the same path in the
 * "<repo>-cache" repository, acting as the system user. Listing versions, the latest version and
 * version info are left entirely to subclasses.
 */
package org.talleto.addon.go.repo.remote.fetcher;

import java.io.Closeable;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.utils.GoResponseUtil;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class GoRemoteFetcher {
    private static final Logger log = LoggerFactory.getLogger(GoRemoteFetcher.class);
    /**
     * Go pseudo-versions for untagged commits start with this prefix; it is meant for subclasses
     * converting such versions to revisions.
     */
    protected static final String BRANCH_REF_PREFIX = "v0.0.0-";
    private final InternalRepositoryService repoService;
    private final PropertiesService propertiesService;
    private final DownloadService downloadService;
    protected final String projectUrl;
    protected final String projectName;

    public GoRemoteFetcher(String projectName, String projectUrl, InternalRepositoryService repoService,
                           PropertiesService propertiesService, DownloadService downloadService) {
        this.repoService = repoService;
        this.propertiesService = propertiesService;
        this.downloadService = downloadService;
        this.projectUrl = projectUrl;
        this.projectName = projectName;
    }

    /**
     * Returns a list of the versions under a certain path.
     * ModuleFile can be a path to a project or to a group.
     * If a project path is given only its versions will be returned - if a group is given all the project under it will be returned.
     *
     * @param remoteRepo         the remote repo from which we are pulling the list
     * @param originalModuleName the full path of the requested module/group
     * @return a response with comma separated list of version names or a list of the group of projects under the path
     */
    public abstract Response pullListOfVersions(HttpRepo remoteRepo, String originalModuleName);

    public abstract Response pullLatestVersion(HttpRepo remoteRepo, String originalVersionName);

    public abstract Response versionInfo(HttpRepo remoteRepo, String originalPackageName, String requestedVersion);

    /**
     * Retrieves a go module
     *
     * @param remoteRepoName the remote repo from which we are pulling the module
     * @param requestedVersion the version of the requested module
     * @return the go mod file or a link to it
     */
    public Response pullMod(String remoteRepoName, String requestedVersion) {
        // Uses the fetcher's own project name and a GET download rather than a HEAD check.
        return pullMod(remoteRepoName, projectName, requestedVersion, false);
    }

    public Response pullMod(String remoteRepoName, String originalPackageName, String requestedVersion, boolean isHeadMethod) {
        // Checked before any path, URL or subclass hook is used, so incompatible versions never
        // touch the remote.
        if (requestedVersion.endsWith("+incompatible")) {
            // Versions like 2.1.1+incompatible get a default mod file that points to the original package,
            // without looking for any remote file.
            return GoResponseUtil.defaultGoModResponse(originalPackageName);
        }


        RepoPath modFilePath = getResourcePath(remoteRepoName, originalPackageName, requestedVersion, GoFileType.MOD);
        // Properties are written to this cache path, not to the remote path that is downloaded.
        RepoPath cachedRepoPath = getResourcePath(remoteRepoName + "-cache", originalPackageName, requestedVersion, GoFileType.MOD);
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(modFilePath);
        // Only the remote URL uses the converted revision; both repo paths keep the requested Go
        // version.
        String versionToSearch = convertVersionToGitRevision(requestedVersion);
        req.setAlternativeRemoteDownloadUrl(modFileUrl(projectUrl, versionToSearch));
        addRequiredHeaders(req);
        Response response;
        if (isHeadMethod) {
            // HEAD only checks existence and size; nothing is downloaded and no properties are
            // set.
            response = isFileExists(remoteRepoName, req);
        } else {
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
            // The download service fills res with the status and body; failures are turned into
            // statuses rather than thrown.
            downloadResource(requestedVersion, modFilePath, cachedRepoPath, req, res);
            response = res.build();
        }


        // Applied to both HEAD and GET results; the default implementation returns the response
        // unchanged.
        return overrideModResponse(response, requestedVersion);
    }

    public Response overrideModResponse(Response response, String version) {
        return response;
    }

    /**
     * Retrieves a version of a given module
     *
     * @param remoteRepoName the remote repo from which we are pulling the module
     * @param requestedVersion the version of the requested module
     * @return the zip file or a link to it
     */
    public Response pullVersion(String remoteRepoName, String requestedVersion) {
        // Always uses the fetcher's own project name. HEAD requests are replaced with GET so the
        // zip is actually fetched.
        RepoPath repoPath = getResourcePath(remoteRepoName, requestedVersion, GoFileType.ZIP);
        RepoPath cachedRepoPath = getResourcePath(remoteRepoName + "-cache", requestedVersion, GoFileType.ZIP);
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);
        String versionToSearch = convertVersionToGitRevision(requestedVersion);
        req.setAlternativeRemoteDownloadUrl(zipBallUrl(projectUrl, versionToSearch));
        req.setReplaceHeadRequestWithGet(true);
        DownloadRequestContext requestContext = new DownloadRequestContext(req);
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(remoteRepoName);
        // Download from remote repo
        RepoResource resource = remoteRepo.getInfo(requestContext);
        // Closed in finally on every path; closeQuietly ignores null and close errors.
        ResourceStreamHandle handle = null;
        try {
            handle = repoService.getResourceStreamHandle(requestContext, remoteRepo, resource);
            if (handle == null) {
                log.error("Unable to get Go version for {}", repoPath);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Properties are set only once a stream handle exists. The response carries just a
            // status, never the zip body.
            setGoPropertiesOnPath(requestedVersion, repoPath, cachedRepoPath);
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            log.error("Could not download to '{}': {}", repoPath, e.getMessage());
            log.debug("", e);
        } finally {
            IOUtils.closeQuietly(handle);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    protected abstract String zipBallUrl(String baseUrl, String version);

    protected abstract String modFileUrl(String baseUrl, String version);

    protected abstract void addRequiredHeaders(InternalArtifactoryRequest req);

    /**
     * Converts a Go module version to a git revision.
     */
    protected abstract String convertVersionToGitRevision(String version);

    protected RepoPath getResourcePath(String repoName, String version, GoFileType goFileType) {
        return getResourcePath(repoName, projectName, version, goFileType);
    }

    protected RepoPath getResourcePath(String repoName, String originalPackageName, String version, GoFileType goFileType) {
        return getResourcePath(repoName, originalPackageName +  "/@v/" + version + goFileType.extension);
    }

    protected RepoPath getResourcePath(String repoName, String fileName) {
        return RepoPathFactory.create(repoName, fileName);
    }

    protected void downloadResource(InternalArtifactoryRequest req, JerseyArtifactoryResponse res, RepoPath repoPath) {
        // Passes no version and no cache path, so this overload never sets Go properties.
        downloadResource(null, repoPath, null, req, res);
    }

    private void downloadResource(String requestedVersion, RepoPath repoPath, RepoPath cachedRepoPath, InternalArtifactoryRequest req, JerseyArtifactoryResponse res) {
        try {
            downloadService.process(req, res);
            // Properties are copied only when both paths are known, the response has no error, and
            // a version is given.
            if (repoPath != null && cachedRepoPath != null && !res.isError() && StringUtils.isNotBlank(requestedVersion)) {
                setGoPropertiesOnPath(requestedVersion, repoPath, cachedRepoPath);
            }
        } catch (RestException e) {
            // An "Unauthorized" message becomes 401; other REST errors keep their own status code,
            // and any other exception below becomes 404.
            if ("Unauthorized".equals(e.getMessage())) {
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                log.warn("Received unauthorized response when trying to download to {}", repoPath);
            } else {
                res.setStatus(e.getStatusCode());
            }
            log.debug("Could not download to '{}'", repoPath, e);
        } catch (Exception e) {
            res.setStatus(HttpServletResponse.SC_NOT_FOUND);
            log.debug("Could not download to '{}': {}", repoPath, e.getMessage());
            log.debug("", e);
        }
    }

    public Response isFileExists(String remoteRepoKey, InternalArtifactoryRequest req) {
        DownloadRequestContext downloadRequestContext = new DownloadRequestContext(req);
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(remoteRepoKey);
        RepoResource resource = remoteRepo.getInfo(downloadRequestContext);
        // A missing file is reported as 410 Gone rather than 404. A found file returns 200 with
        // its size as Content-Length and no body.
        if (!resource.isFound()) {
            log.debug("Couldn't find file in remote repository {}", remoteRepo.getKey());
            return Response.status(Response.Status.GONE).build();
        }
        return Response.ok().header(HttpHeaders.CONTENT_LENGTH, resource.getSize()).build();
    }


    private void setGoPropertiesOnPath(String requestedVersion, RepoPath remotePath, RepoPath cachedRepoPath) {
        // Properties are read from the remote path, merged with the Go properties built from
        // project name and version, and written to the cache path.
        Map<String, String> properties = GoUtils.generateArtifactPropertiesMap(projectName, requestedVersion);
        Authentication originalAuth = SecurityContextHolder.getContext().getAuthentication();
        // The swap to the system user is undone in finally, so the caller's authentication is
        // restored even if reading or writing properties fails.
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();
        try {
            Properties pathProps = propertiesService.getProperties(remotePath);
            pathProps.putAll(properties);
            propertiesService.setProperties(cachedRepoPath, pathProps, true);
        } finally {
            SecurityContextHolder.getContext().setAuthentication(originalAuth);
        }
    }

    public InternalRepositoryService getRepoService() {
        return repoService;
    }

    public void consumeModResponse(@NotNull Response response) {
        try {
            // Closes the entity itself when it is Closeable, otherwise the whole response. Errors
            // are logged and never rethrown.
            if (response.getEntity() instanceof Closeable) {
                ((Closeable) response.getEntity()).close();
            } else {
                response.close();
            }
        } catch (Exception e) {
            log.error("Could not consume original mod response ", e);
        }
    }
}
