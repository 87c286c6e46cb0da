/*
 * Fetches Go module metadata and files from a remote Go module registry that uses the layout
 * base/encoded-module/@v/... and base/encoded-module/@latest. Each metadata method builds two
 * things: the remote URL, and a local RepoPath where the result is cached. executeMetadataDownload
 * then sends an internal request for that local path, overrides its remote URL, and hands it to
 * the inherited downloadResource, which fills the Jersey response. zipBallUrl and modFileUrl only
 * build URLs, and the base class uses them.
 */
package org.talleto.addon.go.repo.remote.fetcher.registry;

import javax.ws.rs.core.Response;

import org.talleto.addon.go.repo.remote.fetcher.GoRemoteFetcher;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoRemoteRegistryFetcher extends GoRemoteFetcher {

    private static final Logger log = LoggerFactory.getLogger(GoRemoteRegistryFetcher.class);

    private final String remoteUrl;

    public GoRemoteRegistryFetcher(String projectName, InternalRepositoryService repoService,
                                   PropertiesService propertiesService, DownloadService downloadService,
                                   String remoteUrl) {
        super(projectName, "", repoService, propertiesService, downloadService);
        // Trailing slashes are trimmed so that every String.join("/") below puts exactly one
        // separator after the base. A base ending in "/" would otherwise give "//" before the
        // module name.
        this.remoteUrl = PathUtils.trimTrailingSlashes(remoteUrl);
    }

    @Override
    public Response pullListOfVersions(HttpRepo httpRepo, String method) {
        // The URL uses the encoded project name, but the cache path uses the raw projectName plus
        // "/@v/.versionList". The method argument is not used.
        String versionListUrl = String.join("/",remoteUrl, GoUtils.encodeName(projectName),"@v", "list");
        RepoPath downloadPath = getResourcePath(httpRepo.getKey(), projectName+"/@v/" + ".versionList");
        log.debug("Downloading version list from url {}", versionListUrl);
        return executeMetadataDownload(versionListUrl, downloadPath);
    }

    @Override
    public Response pullLatestVersion(HttpRepo httpRepo, String method) {
        String versionListUrl = String.join("/",remoteUrl, GoUtils.encodeName(projectName),"@latest");
        RepoPath downloadPath = getResourcePath(httpRepo.getKey(), projectName+"@latest" + ".latest");
        log.debug("Downloading latest version from url {}", versionListUrl);
        return executeMetadataDownload(versionListUrl, downloadPath);
    }

    @Override
    public Response versionInfo(HttpRepo httpRepo, String version, String method) {
        String versionInfoUrl = String.join("/", remoteUrl, GoUtils.encodeName(projectName),"@v", version + GoFileType.INFO);
        // This uses the three-argument getResourcePath overload, so the cache location is derived
        // from the version and the INFO file type, not from a path string.
        RepoPath downloadPath = getResourcePath(httpRepo.getKey(), version, GoFileType.INFO);
        log.debug("Downloading version info for version {}:{} from url {}", projectName, version, versionInfoUrl);
        return executeMetadataDownload(versionInfoUrl, downloadPath);
    }

    private Response executeMetadataDownload(String downloadUrl, RepoPath downloadPath) {
        // The request targets the local cache path with redirects enabled. The alternative URL
        // makes the remote fetch go to the registry URL instead of a URL derived from the path.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(downloadPath);
        req.setAlternativeRemoteDownloadUrl(downloadUrl);
        // A HEAD request is turned into a GET so that the registry returns the metadata body,
        // which can then be stored at the cache path.
        req.setReplaceHeadRequestWithGet(true);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        downloadResource(req, res, downloadPath);
        // The response is built only after downloadResource has written status and content into
        // res.
        return res.build();
    }

    @Override
    protected String zipBallUrl(String path, String version) {
        // The project name and the version are both encoded. For version v1.2.0 this gives
        // base/encoded-name/@v/v1.2.0 followed by the ZIP extension.
        return String.join("/", remoteUrl, GoUtils.encodeName(projectName), "@v", GoUtils.encodeName(version) + GoFileType.ZIP.extension);
    }

    @Override
    protected String modFileUrl(String path, String version) {
        return String.join("/", remoteUrl, GoUtils.encodeName(projectName), "@v", GoUtils.encodeName(version) + GoFileType.MOD.extension);
    }

    /**
     * The registry needs no extra headers, so the request is left unchanged.
     */
    @Override
    protected void addRequiredHeaders(InternalArtifactoryRequest req) {
    }

    @Override
    protected String convertVersionToGitRevision(String version) {
        return version;
    }
}
