package org.talleto.addon.nuget.download;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.NuPkgSearcher;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.NuGetConfiguration;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.request.DownloadRequestContext;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.webapp.servlet.HttpArtifactoryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloader of NuPkg.
 *
 */
public class NuPkgDownloader {

    private static final Logger log = LoggerFactory.getLogger(NuPkgDownloader.class);

    private DownloadService downloadService;
    private InternalRepositoryService repositoryService;
    private NuPkgSearcher nuPkgSearcher;

    /**
     * Services are looked up in the application context at construction, so an instance can only
     * be built where that context is available.
     */
    public NuPkgDownloader() {
        InternalArtifactoryContext context = InternalContextHelper.get();
        downloadService = context.beanForType(DownloadService.class);
        repositoryService = context.beanForType(InternalRepositoryService.class);
        nuPkgSearcher = new NuPkgSearcher();
    }

    /**
     * Downloads a NuPkg from a repository.
     *
     * @param request        HTTP request
     * @param response       The HTTP response to send the file in
     * @param repoKey        The repository to take the NuPkg from
     * @param packageId      The NuPkg package Id to download.
     * @param packageVersion The package version
     * @return Null for download success, or the status and message in a {@link ResponseCtx} otherwise.
     */
    @Nullable
    public ResponseCtx download(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull String repoKey, @Nonnull String packageId, @Nonnull String packageVersion) {

        // Real repositories are either local or remote; every other kind is assumed to be virtual,
        // and each branch casts to match.
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo.isReal()) {

            if (repo.isLocal()) {
                return downloadFromLocalCacheOrRepo(request, response, repoKey, packageId, packageVersion);
            } else {
                // A real, non-local repository is cast to HttpRepo, and no state check is done,
                // since there is no other source to fall back to.
                return downloadFromRemoteRepo(request, response, (HttpRepo) repo, packageId, packageVersion, false);
            }
        } else {
            return downloadFromVirtualRepo(request, response, (VirtualRepo) repo, packageId, packageVersion);
        }
    }

    private ResponseCtx downloadFromLocalCacheOrRepo(HttpServletRequest request, HttpServletResponse response,
            String repoKey, String packageId, String packageVersion) {
        RepoPath packageFromLocalOrCache =
                nuPkgSearcher.findPackageInLocalOrCache(repoKey, packageId, packageVersion);

        if (packageFromLocalOrCache != null) {
            return processDownload(packageFromLocalOrCache, request, response);
        }
        return getNotFoundResponse(repoKey, packageId, packageVersion);
    }

    /**
     * Download nuPkg from remote repo.
     *
     * @param request    HTTP request whose headers are passed on when serving from the cache
     * @param response   The HTTP response to send the file in
     * @param httpRepo   The remote repository to take the NuPkg from
     * @param packageId  The NuPkg package Id to download.
     * @param packageVersion Package version of the NuPkg
     * @param doGetState Do we need to check if the artifact exists in the remote repo before downloading it.
     * @return Null for download success, or the status and message in a {@link ResponseCtx} otherwise.
     */
    private ResponseCtx downloadFromRemoteRepo(HttpServletRequest request, HttpServletResponse response,
            HttpRepo httpRepo, String packageId, String packageVersion, boolean doGetState) {
        RepoPath nuPkgKeyPath;
        String httpRepoKey;

        //First try getting from the cache if storing artifacts locally is enabled
        if (httpRepo.isStoreArtifactsLocally()) {
            LocalCacheRepo localCache = httpRepo.getLocalCacheRepo();
            RepoPath packageInLocalOrCache =
                    nuPkgSearcher.findPackageInLocalOrCache(localCache.getKey(), packageId, packageVersion);
            if (packageInLocalOrCache != null) {
                return processDownload(packageInLocalOrCache, request, response);
            }
        }

        //Now try to get from the remote repository
        String packagePath = packageId + "." + packageVersion + ".nupkg";
        httpRepoKey = httpRepo.getKey();
        nuPkgKeyPath = RepoPathFactory.create(httpRepoKey, packagePath);
        InternalArtifactoryRequest artifactoryRequest = new InternalArtifactoryRequest(nuPkgKeyPath);

        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) httpRepo.getDescriptor();
        NuGetConfiguration nuGetConfiguration = descriptor.getNuget();
        // A remote without NuGet settings falls back to a default configuration.
        if (nuGetConfiguration == null) {
            nuGetConfiguration = new NuGetConfiguration();
        }
        // Leading and trailing slashes are stripped so the join below adds no doubled separator.
        // For example, "/api/v2/package/" with "Foo" and "1.0" gives "api/v2/package/Foo/1.0".
        String downloadContextPath = StringUtils.removeStart(nuGetConfiguration.getDownloadContextPath(), "/");
        downloadContextPath = StringUtils.removeEnd(downloadContextPath, "/");
        String alternativeDownloadUrl =
                downloadContextPath + "/" + packageId + "/" + packageVersion;
        artifactoryRequest.setAlternativeRemoteDownloadUrl(alternativeDownloadUrl);

        // The existence check lets a miss return 404. Without it, processDownload reports success
        // unless an IOException is thrown, which would stop the virtual repository's search at the
        // first remote.
        if (doGetState) {
            RepoResource repoResource = httpRepo.getInfo(new DownloadRequestContext(artifactoryRequest));
            if (repoResource.isFound()) {
                return processDownload(artifactoryRequest, response);
            }
            return getNotFoundResponse(httpRepoKey, packageId, packageVersion);
        } else {
            return processDownload(artifactoryRequest, response);
        }
    }

    /**
     * Local NuGet repositories are searched before remote ones, and the first success ends the
     * search. Repositories of other types are skipped. Per-repository 404 and 500 results are
     * discarded, so the caller only ever sees a final 404 for the virtual key.
     */
    private ResponseCtx downloadFromVirtualRepo(HttpServletRequest request, HttpServletResponse response,
            VirtualRepo repo, String packageId, String packageVersion) {
        //First look for a nuPkg in the local repos
        Set<LocalRepo> resolvedLocalRepos = repo.getResolvedLocalRepos();
        for (LocalRepo localRepository : resolvedLocalRepos) {
            if (localRepository.getDescriptor().getType().equals(RepoType.NuGet)) {
                ResponseCtx downloadResponse =
                        downloadFromLocalCacheOrRepo(request, response, localRepository.getKey(), packageId,
                                packageVersion);
                // A null result means the package was already written to the response.
                if (downloadResponse == null) {
                    return null;
                }
            }
        }
        // not found in any of the local repositories, going to look in the remote repos
        for (RemoteRepo remoteRepo : repo.getResolvedRemoteRepos()) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.NuGet)) {
                HttpRepo httpRepo = (HttpRepo) remoteRepo;
                ResponseCtx downloadResponse =
                        downloadFromRemoteRepo(request, response, httpRepo, packageId, packageVersion, true);
                if (downloadResponse == null) {
                    return null;
                }
            }
        }
        // at this stage, the download didn't work, just return not found
        return getNotFoundResponse(repo.getKey(), packageId, packageVersion);
    }

    /**
     * Every incoming header is copied onto the internal request. A null request simply adds none.
     */
    private ResponseCtx processDownload(RepoPath repoPath, HttpServletRequest request, HttpServletResponse response) {
        InternalArtifactoryRequest internalRequest = new InternalArtifactoryRequest(repoPath);
        if (request != null) {
            Enumeration headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = (String) headerNames.nextElement();
                // For a multi-valued header, getHeader gives only the first value.
                internalRequest.addHeader(name, request.getHeader(name));
            }
        }
        return processDownload(internalRequest, response);
    }

    /**
     * Returns null on success. Only an IOException becomes a 500 result; other exceptions
     * propagate to the caller.
     */
    private ResponseCtx processDownload(ArtifactoryRequest internalRequest, HttpServletResponse response) {
        try {
            downloadService.process(internalRequest, new HttpArtifactoryResponse(response));
        } catch (IOException e) {
            return logDownloadErrorAndGetResponse(internalRequest.getRepoPath(), e);
        }
        return null;
    }

    private ResponseCtx logDownloadErrorAndGetResponse(RepoPath nuPkgRepoPath, IOException e) {
        log.error("Error occurred while downloading the NuPkg '{}': {}", nuPkgRepoPath,
                e.getMessage());
        // The full stack trace is logged only at debug level.
        if (log.isDebugEnabled()) {
            log.debug("Error occurred while downloading the NuPkg '" + nuPkgRepoPath + "'.", e);
        }
        ResponseCtx responseCtx = new ResponseCtx();
        responseCtx.setStatus(500);
        responseCtx.setMessage("Error occurred while downloading the NuPkg '" + nuPkgRepoPath +
                "': " + e.getMessage());
        return responseCtx;
    }

    private ResponseCtx getNotFoundResponse(String repoKey, String packageId, String packageVersion) {
        ResponseCtx responseCtx = new ResponseCtx();
        responseCtx.setStatus(404);
        // The message joins id and version with "-", not the "." used in the file name.
        responseCtx.setMessage("Unable to find NuPkg '" + packageId + "-" + packageVersion  +
                "' in the repository '" + repoKey + "'.");
        return responseCtx;
    }
}
