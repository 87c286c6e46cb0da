package org.talleto.addon.go.repo.merge;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.talleto.addon.go.GoService;
import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Go merger for <b>pull version</b> requests. Goes over the repositories of the virtual repo and stops when a
 * successful response is received. This merger also caches a modified zip of the pulled package in the virtual cache
 * and tags it with "go.name" and "go.version" properties.
 */

public class GoPullVersionMerger extends GoMetadataMerger<Response> {
    private static final Logger log = LoggerFactory.getLogger(GoPullVersionMerger.class);

    private String projectPath;
    private String version;
    private GoRequestContext context;
    private GoRemoteRepoHandler goRemoteRepoHandler;
    private DownloadService downloadService;
    private GoService goService;

    public GoPullVersionMerger(GoService goService, DownloadService downloadService,
            InternalRepositoryService repoService, PropertiesService propertiesService, String virtualRepoKey,
            GoRemoteRepoHandler goRemoteRepoHandler, String projectPath, String version,
            GoRequestContext goRequestContext) {

        super(repoService, propertiesService, virtualRepoKey);

        this.context = goRequestContext;
        this.projectPath = projectPath;
        this.version = version;
        this.goRemoteRepoHandler = goRemoteRepoHandler;
        this.downloadService = downloadService;
        this.goService = goService;

    }

    /**
     * Resolves one real repo. A 403 is stored in mergedMetadata as well as returned, so it
     * outlives a later 404 from the remote loop. Any other RestException, and a blacked-out repo,
     * yield a 404 and leave mergedMetadata untouched.
     */
    @Override
    protected javax.ws.rs.core.Response merge(RealRepo realRepo) {
        Response response;
        String realRepoKey = realRepo.getKey();
        try {
            response = getResponsePerType(realRepo, realRepoKey);
        } catch (RestException e) {
            if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                mergedMetadata = Response.status(HttpStatus.SC_FORBIDDEN).build();
                return mergedMetadata;
            }
            log.debug("Unable to get response for {}: ", realRepoKey, e);
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        if (response == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        mergedMetadata = response;
        return mergedMetadata;
    }

    /**
     * The virtual cache is checked first, then the Go remotes. Returns null when the virtual repo
     * has no storing cache to write the zip to.
     */
    @Override
    protected Response getRemoteResults(boolean returnFirstFound) {
        StoringRepo virtualCache = repoService.storingRepositoryByKey(virtualRepo.getKey());
        if (virtualCache == null) {
            log.error("No such repo {} to write go modified zip to.", virtualRepo.getKey());
            return null;
        }
        // The path is "<projectPath>/@v/<version>" followed by GoFileType.ZIP, for example
        // "example.org/mod/@v/v1.2.0" plus that suffix.
        RepoPath virtualCachePath = InternalRepoPathFactory
                .create(virtualRepo.getKey(), projectPath + "/@v/" + version + GoFileType.ZIP);
        Response virtualCacheResponse = tryDownloadFromVirtualCache(virtualCachePath);
        if (virtualCacheResponse != null) {
            mergedMetadata = virtualCacheResponse;
            return mergedMetadata;
        }
        Response metadata = tryDownloadFromRemoteAndCacheInVirtualCacheIfNeeded(virtualCache, returnFirstFound,
                virtualCachePath);
        // A 404 does not overwrite a 403 that merge stored in mergedMetadata. Any other answer
        // merge stored there is a remote response already closed, so the 404 replaces it.
        if (metadata.getStatus() != HttpStatus.SC_NOT_FOUND || mergedMetadata == null
                || mergedMetadata.getStatus() != HttpStatus.SC_FORBIDDEN) {
            mergedMetadata = metadata;
        }

        return mergedMetadata;
    }

    /**
     * Checks if the package is already cached in the virtual cache with matching go properties and, if so, returns
     * the download response of the cached zip. Returns null otherwise.
     *
     * @param localStoragePath the path to check if zip exists on.
     */
    private Response tryDownloadFromVirtualCache(RepoPath localStoragePath) {
        // Only a zip whose go.name and go.version exactly equal the requested values is served.
        // Untagged or mismatched items fall through to the remotes.
        Properties properties = propertiesService.getProperties(localStoragePath);
        if (!properties.isEmpty()) {
            String nameProp = properties.getFirst("go.name");
            String versionProp = properties.getFirst("go.version");
            if (nameProp != null && nameProp.equals(projectPath) && versionProp != null && versionProp
                    .equals(version)) {
                try {
                    InternalArtifactoryRequest downloadReq = InternalRequestFactory
                            .createInternalRequestDisableRedirect(localStoragePath);
                    JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
                    downloadService.process(downloadReq, res);
                    Response response = res.build();
                    // Redirects are disabled, so any status other than 200 counts as a miss and
                    // the remotes are tried instead.
                    if (response.getStatus() != HttpStatus.SC_OK) {
                        return null;
                    }
                    return response;
                } catch (Exception e) {
                    log.error("Couldn't download virtual cached project {} on path: {}, {}",
                            new Object[]{projectPath, localStoragePath, e.getMessage()});
                    log.debug("", e);
                }
            }
        }
        return null;
    }

    /**
     * Iterates through all resolved remote repos in virtual, and fetches the package from them. On the first
     * successful one, the zip is modified and saved to the virtual cache if needed. Then the download response from
     * the virtual cache is returned.
     */
    private Response tryDownloadFromRemoteAndCacheInVirtualCacheIfNeeded(StoringRepo virtualCache,
            Boolean returnFirstFound, RepoPath virtualCachePath) {
        // Only Go-type remotes are tried, in resolution order. When returnFirstFound is false, no
        // download is returned and the result is always 404.
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.Go)) {
                log.trace("Trying to fetch data from remote repo {}", remoteRepo.getKey());
                Response mergedResponse = merge(remoteRepo);
                try {
                    if (HttpUtils.isSuccessOrRedirectResponseCode(mergedResponse.getStatus()) && returnFirstFound) {
                        // When the remote's VCS Git provider is ARTIFACTORY, nothing is copied and
                        // the virtual cache path is downloaded as is.
                        if (isSaveToVirtualCache(remoteRepo)) {
                            // cached zip path in remote cache,
                            // save a modified zip of it in the virtual cache
                            RepoPath remoteCachePath = InternalRepoPathFactory
                                    .create(remoteRepo.getKey() + "-cache", projectPath + "/@v/" + version + GoFileType.ZIP);
                            Properties remoteProperties = propertiesService.getProperties(remoteCachePath);
                            // A tag mismatch ends the whole lookup with 404, and later remotes are
                            // not tried.
                            if (!isValidPropertySet(remoteProperties)) {
                                return Response.status(Response.Status.NOT_FOUND).build();
                            }
                            boolean saveToVirtual = saveModifiedZipToVirtualCacheAndSetProperties(virtualCache,
                                    remoteCachePath, virtualCachePath);
                            if (!saveToVirtual) {
                                return Response.status(Response.Status.NOT_FOUND).build();
                            }
                        }
                        InternalArtifactoryRequest downloadReq = InternalRequestFactory
                                .createInternalRequestDisableRedirect(virtualCachePath);
                        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
                        try {
                            downloadService.process(downloadReq, res);
                        } catch (IOException e) {
                            log.error("Couldn't download go pkg from virtual cache");
                            log.debug("", e);
                            return Response.status(Response.Status.NOT_FOUND).build();
                        }
                        return res.build();
                    }
                } finally {
                    // This runs for every remote tried, including the successful one. The returned
                    // response comes from the virtual cache, so the remote response and its stream
                    // can always be released.
                    Object entity = mergedResponse.getEntity();
                    if (entity instanceof Closeable) {
                        IOUtils.closeQuietly((Closeable) entity);
                    }

                    //close the merged response to release connection back to pool
                    mergedResponse.close();
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Checks if the vcs provider of current repo is set to artifactory. If so do not save the packages to virtual cache
     */
    private boolean isSaveToVirtualCache(RemoteRepo remoteRepo) {
        // Assumes the remote is an HttpRepo whose descriptor carries VCS Git settings; otherwise
        // the cast or the chained getters throw.
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(remoteRepo.getKey());
        return !((HttpRepoDescriptor) httpRepo.getDescriptor()).getVcs().getGit().getProvider()
                .equals(VcsGitProvider.ARTIFACTORY);
    }

    /**
     * Checks if cached zip has expected properties set, if they aren't or they don't match then the pull fails
     */
    private boolean isValidPropertySet(Properties remoteProperties) {
        // Uses exact string comparison, so a tag that is present but differs from projectPath or
        // version fails just like a missing one.
        if (remoteProperties.isEmpty()) {
            log.error(
                    "Cached Zip isn't tagged by mandatory go properties (name and version). Abort pull, something went wrong ");
            return false;
        }
        String nameProp = remoteProperties.getFirst("go.name");
        String versionProp = remoteProperties.getFirst("go.version");
        if (nameProp == null || !nameProp.equals(projectPath) || versionProp == null || !versionProp.equals(version)) {
            log.error(
                    "Cached Zip isn't tagged by mandatory go properties (name and version) or they don't equal project name {}, and version {}. Abort pull, something went wrong ",
                    projectPath, version);
            return false;
        }
        return true;
    }

    /**
     * Takes a cached zip, saves it to virtual local cache modified to correct go folder structure. Then it sets all
     * necessary properties and returns true if it was saved.
     */
    private boolean saveModifiedZipToVirtualCacheAndSetProperties(StoringRepo virtualCache, RepoPath remoteCachePath,
            RepoPath localStoragePath) {
        // save the modified zip to local storage with mandatory go.name and go.version properties

        try (GoZipWrapper zipFile = getZipFile(remoteCachePath)) {
            // The modify call reports nothing, so success is judged by whether the item now exists
            // in the virtual cache. Properties are set only after that, and
            // tryDownloadFromVirtualCache depends on them.
            goService.modifyGoPkgZipAndSaveInVirtual(zipFile.getInternalFile(), localStoragePath, remoteCachePath,
                    projectPath, version);
            if (virtualCache.itemExists(localStoragePath.getPath())) {
                goService.setGoPropertiesOnVirtualCachePath(virtualCache, projectPath, version, localStoragePath);
            } else {
                return false;
            }
        } catch (Exception e) {
            String message = "Failed to import Zip to local virtual storage and modify Zip to correct folder structure: {}";
            log.error(message, e.getMessage());
            log.debug("", e);
            return false;
        }
        return true;
    }

    /**
     * Opens the remote cache item as a GoZipWrapper, which the caller closes. The path must end in
     * ".zip" or an IllegalArgumentException is thrown. An IOException while opening is rethrown
     * unchecked.
     */
    private GoZipWrapper getZipFile(RepoPath remoteCachePath) {
        ResourceStreamHandle resourceStreamHandle = repoService.getResourceStreamHandle(remoteCachePath);

        InputStream inStream = resourceStreamHandle.getInputStream();
        if (!remoteCachePath.getPath().endsWith(".zip")) {
            throw new IllegalArgumentException("Cannot open a non .zip file");
        }

        try {
            return new GoZipWrapper(inStream);
        } catch (IOException e) {
            log.debug("Unable to open {} ", remoteCachePath.getPath());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a blacked-out repo. Local repos use a new GoLocalRepoHandler per call, and
     * remote repos go through the shared GoRemoteRepoHandler.
     */
    private Response getResponsePerType(RealRepo realRepo, String realRepoKey) {
        Response response = null;
        if (!realRepo.isBlackedOut()) {
            if (realRepo.isLocal()) {
                log.debug("{} is a local repository, fetching version zip via local go handler", realRepoKey);
                // Use local go handler
                response = new GoLocalRepoHandler()
                        .pullVersion(createGoRepo(realRepoKey, context.httpRequest), projectPath, version, context);
            } else {
                log.debug("{} is a remote repository, fetching version zip via remote go handler", realRepoKey);
                // Use remote go handler
                response = goRemoteRepoHandler
                        .pullVersion(createGoRepo(realRepoKey, context.httpRequest), projectPath, version,
                                context);
            }
        }
        return response;
    }
}
