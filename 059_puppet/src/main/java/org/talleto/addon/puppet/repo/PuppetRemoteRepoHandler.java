/*
 * Answers Puppet module and release queries for one remote repository, and downloads its files.
 * Each query first asks PuppetService to fetch from the remote when the repository is online. If
 * that yields nothing, it reads a JSON index stored in the repository's local cache, and if that
 * also fails it builds an empty paginated result or a not-found error. Single-module lookups read
 * a per-module releases index, while root listings read the repository-wide metadata index; cached
 * data is paginated here with PaginationUtils. Downloads skip the indexes and go through
 * DownloadService.
 */
package org.talleto.addon.puppet.repo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.puppet.PuppetService;
import org.talleto.addon.puppet.rest.PuppetArtifactoryRequestContext;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.CollectionUtils;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.model.Releases;
import org.jalrenor.repomd.puppet.model.ReleasesToModules;
import org.jalrenor.repomd.puppet.model.RepoIndex;
import org.jalrenor.repomd.puppet.rest.ErrorResponseModel;
import org.jalrenor.repomd.puppet.rest.handler.AbstractPuppetRepoHandler;
import org.jalrenor.repomd.puppet.util.PaginationUtils;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Instances hold only the repository key, an optional request context and service references set
 * at construction, so one handler can serve several calls against the same repository.
 */
public class PuppetRemoteRepoHandler extends AbstractPuppetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(PuppetRemoteRepoHandler.class);

    /**
     * Key of the remote repository, resolved again on every query so a change to its offline state
     * applies to the next call; download uses it directly as the target repository.
     */
    private final String repoKey;
    /**
     * May be null per the constructor; only download reads it, to copy the originating header from
     * the incoming request.
     */
    private final PuppetArtifactoryRequestContext context;

    private final InternalRepositoryService repositoryService;
    private final DownloadService downloadService;
    private final PuppetService puppetService;

    /**
     * Resolves the three services as beans once; Spring's getBean throws if a bean is not defined,
     * so construction fails instead of a later query.
     */
    public PuppetRemoteRepoHandler(ApplicationContext applicationContext, String repoKey,
                                   @Nullable PuppetArtifactoryRequestContext context) {
        repositoryService = applicationContext.getBean(InternalRepositoryService.class);
        downloadService = applicationContext.getBean(DownloadService.class);
        puppetService = applicationContext.getBean(PuppetService.class);
        this.repoKey = repoKey;
        this.context = context;
    }

    @Override
    public Response getModules(String name, String moduleGroups, int limit, int offset) {
        // Looked up per call rather than cached in a field, so offline status and cache settings
        // are read fresh.
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Modules result = null;

        // An offline repository never contacts the remote and goes straight to the cache fallback.
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchModules(remoteRepo, name, moduleGroups, limit, offset);
            } catch (Exception e) {
                // Any exception is logged and swallowed, leaving result null so the cache fallback
                // runs; a remote fetch that returns null falls through the same way.
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        // The cache fallback runs only when the remote repository has a local cache repository.
        if (result == null && remoteRepo.getLocalCacheRepo() != null) {
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            // Per-module releases index path, the same file getModule, getReleases and getRelease
            // read for a single module.
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), releasesIndexPath);
            // The handle's stream is null when the index is not cached; try-with-resources accepts
            // a null resource and simply skips closing it.
            ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);

            try (InputStream stream = streamHandle.getInputStream()) {
                if (stream != null) {
                    ReleasesToModules releasesToModules = new ReleasesToModules();
                    // The cached ReleaseIndex JSON is converted to Modules and then filtered and
                    // paginated by name, groups, limit and offset here, since the cache holds the
                    // whole index.
                    ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                    Modules cacheRemoteModules = releasesToModules.convert(releaseIndex);
                    result = PaginationUtils.generateModulesResult(cacheRemoteModules, name, moduleGroups, limit,
                            offset);
                } else {
                    log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                }
            } catch (IOException e) {
                // Read or parse failures are logged and leave result null, so the empty fallback
                // below still answers.
                log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                        repoPath, e);
            }
        }

        //the remote repo and local repo cache does not have the modules
        if (result == null) {
            // An empty Modules goes through the same generator so the client gets the usual
            // paginated envelope with no results.
            result = PaginationUtils.generateModulesResult(new Modules(), name, moduleGroups, limit, offset);
        }

        // Listing queries always answer 200, even when neither source had data.
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getRootModules(String moduleGroups, int limit, int offset) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Modules result = null;
        // Total entry count before pagination; it stays 0 when the cache is not read, so the empty
        // fallback reports zero entries.
        int size = 0;
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchRootModules(remoteRepo, moduleGroups, limit, offset);
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        if (result == null) {
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            // Repository-wide metadata index, holding one ReleaseIndex per cached module.
            String repoIndexPath = PuppetUtils.getRepoMetadataPath();
            RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), repoIndexPath);
            ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);
            try (InputStream stream = streamHandle.getInputStream()) {
                if (stream != null) {
                    log.debug("Puppet reading modules form remote repo cache while repo '{}' is offline", repoPath);
                    RepoIndex repoIndex = getObjectMapper().readValue(stream, RepoIndex.class);
                    ArrayList<ReleaseIndex> releaseIndex = repoIndex.getReleases();
                    Modules cacheRemoteModules = PuppetUtils.getAllModules(releaseIndex);
                    // The total is taken before slicing so the result can report the full count,
                    // for example 25, even though the page holds at most limit entries.
                    size = cacheRemoteModules.getResults().size();
                    ArrayList<Module> paginatedModules = PaginationUtils.getPaginatedModules(cacheRemoteModules, limit,
                            size, offset);
                    // The full list is replaced by the page slice before the envelope is
                    // generated.
                    cacheRemoteModules.setResults(paginatedModules);

                    result = PaginationUtils.generateRootModulesResult(cacheRemoteModules, moduleGroups, limit, offset,
                            size);

                } else {
                    log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                }
            } catch (IOException e) {
                log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                        repoPath, e);
            }
        }

        //the remote repo and local repo cache does not have the modules
        if (result == null) {
            result = PaginationUtils.generateRootModulesResult(new Modules(), moduleGroups, limit, offset, size);
        }

        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getModule(String name) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Module result = null;
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchModule(remoteRepo, name);
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        if (result == null) {
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), releasesIndexPath);
            ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);
            try (InputStream stream = streamHandle.getInputStream()) {
                if (stream != null) {
                    ReleasesToModules releasesToModules = new ReleasesToModules();
                    ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                    Modules cacheRemoteModules = releasesToModules.convert(releaseIndex);
                    // Only the first converted module is used, since the index was read for one
                    // module name; an empty result leaves result null.
                    if (CollectionUtils.notNullOrEmpty(cacheRemoteModules.getResults())) {
                        result = cacheRemoteModules.getResults().get(0);
                    }
                } else {
                    log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                }
            } catch (IOException e) {
                log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                        repoPath, e);
            }
        }

        // When neither source has the module, a server-error status is returned carrying the
        // not-found model built by getNotFoundError.
        if (result == null) {
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(getNotFoundError(name)).build();
        }
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getReleases(String name, String moduleGroups, int limit, int offset) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Releases result = null;
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchReleases(remoteRepo, name, moduleGroups, limit, offset);
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        if (result == null) {
            // This also runs when the repository is online but the remote fetch failed or returned
            // null.
            log.debug("Puppet repo is offline fetching release from cache '{}'", remoteRepo.getKey());
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            Releases cacheReleasesResult = new Releases();
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
            RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), releasesIndexPath);
            ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);
            try (InputStream stream = streamHandle.getInputStream()) {
                if (stream != null) {
                    ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                    // Each cached IndexedRelease is mapped to the Release form the API returns.
                    List<Release> releasesList = releaseIndex.getReleases().stream()
                            .map(IndexedRelease::toRelease).collect(Collectors.toList());
                    // Counted before pagination so the envelope reports the total number of
                    // releases, not the page size.
                    int numOfAllEntries = releasesList.size();
                    ArrayList<Release> paginatedReleases = PaginationUtils.getPaginatedReleases(releasesList, limit,
                            releasesList.size(), offset);
                    cacheReleasesResult.setResults(paginatedReleases);
                    result = PaginationUtils.generateReleasesResult(cacheReleasesResult, name, moduleGroups, limit,
                            offset, numOfAllEntries);
                } else {
                    log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                }
            } catch (IOException e) {
                log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                        repoPath, e);
            }
        }

        if (result == null) {
            // A missing or unreadable cache yields an empty release page with a total of 0.
            result = PaginationUtils.generateReleasesResult(new Releases(), name, moduleGroups, limit, offset, 0);
        }

        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getRootReleases(String moduleGroups, int limit, int offset) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Releases result = null;
        int size = 0;
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchRootReleases(remoteRepo, moduleGroups, limit, offset);
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        // As in getModules, the cache is consulted only when a local cache repository exists.
        if (result == null && remoteRepo.getLocalCacheRepo() != null) {
            log.debug("Puppet repo is offline fetching releases from cache '{}'", remoteRepo.getKey());
            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
            Releases cacheReleasesResult = new Releases();
            String repoIndexPath = PuppetUtils.getRepoMetadataPath();
            RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), repoIndexPath);
            ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);
            try (InputStream stream = streamHandle.getInputStream()) {
                if (stream != null) {
                    RepoIndex repoIndex = getObjectMapper().readValue(stream, RepoIndex.class);
                    ArrayList<ReleaseIndex> releaseIndex = repoIndex.getReleases();
                    // Releases of all modules in the metadata index are flattened into one list
                    // before paginating.
                    List<Release> releasesList = PuppetUtils.getAllReleases(releaseIndex);
                    // Kept outside the try so the empty fallback below can reuse it; it is still 0
                    // if reading failed before this point.
                    size = releasesList.size();
                    ArrayList<Release> paginatedReleases = PaginationUtils.getPaginatedReleases(releasesList, limit,
                            size, offset);
                    cacheReleasesResult.setResults(paginatedReleases);
                    result = PaginationUtils.generateRootReleasesResult(cacheReleasesResult, moduleGroups, limit, offset,
                            size);
                } else {
                    log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                }
            } catch (IOException e) {
                log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                        repoPath, e);
            }
        }

        if (result == null) {
            // The size passed here is 0 unless the cache read failed after counting the releases.
            result = PaginationUtils.generateRootReleasesResult(new Releases(), moduleGroups, limit, offset, size);
        }

        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response getRelease(String releaseName) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Release result = null;
        if (!remoteRepo.isOffline()) {
            try {
                result = puppetService.fetchRelease(remoteRepo, releaseName);
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch puppet modules from {}", remoteRepo.getUrl(), e);
            }
        }

        if (result == null) {
            log.debug("Puppet repo is offline reading releases from cache '{}'", remoteRepo.getKey());
            // The release name is split into module name and version; if either is blank the cache
            // is skipped and the not-found error is returned.
            String name = PuppetUtils.getReleaseName(releaseName);
            String version = PuppetUtils.getReleaseVersion(releaseName);
            if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
                String releasesIndexPath = PuppetUtils.getReleasesIndexPath(name);
                LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
                RepoPath repoPath = RepoPathFactory.create(localCacheRepo.getKey(), releasesIndexPath);
                ResourceStreamHandle streamHandle = repositoryService.getResourceStreamHandle(repoPath);
                try (InputStream stream = streamHandle.getInputStream()) {
                    if (stream != null) {
                        ReleaseIndex releaseIndex = getObjectMapper().readValue(stream, ReleaseIndex.class);
                        if (CollectionUtils.notNullOrEmpty(releaseIndex.getReleases())) {
                            for (IndexedRelease currentIndex : releaseIndex.getReleases()) {
                                // Versions are matched as exact strings and the first match is
                                // returned at once from inside the try, which closes the stream as
                                // it exits.
                                if (version.equals(currentIndex.getVersion())) {
                                    return Response.ok(currentIndex.toRelease(), MediaType.APPLICATION_JSON_TYPE).build();
                                }
                            }
                        }
                    } else {
                        log.debug("Puppet releases index not found for repo path '{}'", repoPath);
                    }
                } catch (IOException e) {
                    log.error("An error occurred when trying to fetch puppet modules from cache of repo {}",
                            repoPath, e);
                }
            }
        }

        // Reached when the remote gave nothing and the cache had no matching version, or the name
        // could not be split.
        if (result == null) {
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(getNotFoundError(releaseName))
                    .build();
        }
        return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @Override
    public Response download(String filename) {
        // The file name is mapped to its layout path in this repository, so DownloadService
        // resolves it against the remote repository and its cache, not the cache key.
        RepoPath puppetRepoPath = RepoPathFactory.create(repoKey, PuppetUtils.getLayoutPath(filename));
        // Redirects are disabled for this internal request.
        InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(
                puppetRepoPath);
        // The remote URL is the file download path with one leading slash removed, for example
        // "/a/b.tar.gz" becomes "a/b.tar.gz", which makes it relative to the remote's base URL.
        artifactoryRequest.setAlternativeRemoteDownloadUrl(
                StringUtils.removeStart(PuppetUtils.getFileDownloadPath(filename), "/"));

        // Forwards the originating header from the incoming request, when present, onto the
        // internal request.
        addArtifactoryOriginatedHeader(artifactoryRequest, context.getHttpHeaders());
        // DownloadService writes status, headers and body into this response object; building it
        // afterwards returns whatever the service set.
        JerseyArtifactoryResponse artifactoryResponse = new JerseyArtifactoryResponse();
        try {
            downloadService.process(artifactoryRequest, artifactoryResponse);
        } catch (IOException e) {
            log.error("Failed to download puppet file '{}' from remote repository '{}'.", filename, repoKey, e);
            // Only IOException is caught here, producing a bare 500 with no entity; other
            // exceptions propagate to the caller.
            return Response.serverError().build();
        }

        return artifactoryResponse.build();
    }

    /**
     * The message is fixed and does not include the name; the name only appears in the error log.
     */
    private ErrorResponseModel getNotFoundError(String name) {
        String msg = "404 not found";
        log.error("Unable to get puppet metadata for module '{}':", name);
        return new ErrorResponseModel(msg);
    }


    /**
     * JAX-RS returns null for an absent header, so both null and empty leave the request
     * untouched; otherwise only the first value is copied.
     */
    private void addArtifactoryOriginatedHeader(InternalArtifactoryRequest request, HttpHeaders httpHeaders) {
        List<String> header = httpHeaders.getRequestHeader("X-Artifactory-Originated");
        if (header == null || header.isEmpty()) {
            return;
        }
        request.setHeader("X-Artifactory-Originated", header.get(0));
    }
}
