/*
 * Serves Puppet Forge-style v3 module and release metadata, and file downloads, for a virtual
 * repository by combining the repositories behind it. Module and release queries go through a
 * per-module JSON index stored in the virtual repo under `.puppet/<name>/`. That index is read
 * from the virtual cache while it is younger than the reindex period; otherwise a merger rebuilds
 * it over the member repos and saves it back. The merged list is then sliced by offset and limit,
 * and its pagination fields are filled for the response. Downloads try local and cached repos
 * first and then remote repos, preferring a 403 over a 404 when nothing succeeds.
 */
package org.talleto.addon.puppet.repo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.puppet.PuppetService;
import org.talleto.addon.puppet.repo.merge.PuppetModulesMerger;
import org.talleto.addon.puppet.repo.merge.PuppetReleasesMerger;
import org.talleto.addon.puppet.rest.PuppetArtifactoryRequestContext;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.util.CollectionUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.Releases;
import org.jalrenor.repomd.puppet.rest.handler.AbstractPuppetRepoHandler;
import org.jalrenor.repomd.puppet.rest.handler.PuppetForbiddenException;
import org.jalrenor.repomd.puppet.rest.handler.PuppetLocalRepoHandler;
import org.jalrenor.repomd.puppet.rest.handler.PuppetNotFoundException;
import org.jalrenor.repomd.puppet.util.PaginationUtils;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Holds one virtual repo key and request context; the repository and Puppet service beans are
 * looked up once in the constructor and reused by every call.
 */
public class PuppetVirtualRepoHandler extends AbstractPuppetRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(PuppetVirtualRepoHandler.class);
    private static final String RELEASE_CACHE = "release-list.json";
    private static final String MODULE_CACHE = "modules-list.json";

    /**
     * Used both to look up the virtual repo and as the repo part of every cache path, so cached
     * indexes live in the virtual repo.
     */
    private final String repoKey;
    private final PuppetArtifactoryRequestContext context;
    private final InternalRepositoryService repositoryService;
    private final ApplicationContext applicationContext;
    private final PuppetService puppetService;

    @SuppressWarnings({"MethodWithMoreThanThreeNegations", "BooleanMethodIsAlwaysInverted"})
    public PuppetVirtualRepoHandler(ApplicationContext applicationContext,
            String repoKey, PuppetArtifactoryRequestContext context) {
        this.applicationContext = applicationContext;
        // Spring's getBean throws if no matching bean exists, so construction fails rather than
        // leaving these fields null.
        this.repositoryService = applicationContext.getBean(InternalRepositoryService.class);
        this.puppetService = applicationContext.getBean(PuppetService.class);
        this.repoKey = repoKey;
        this.context = context;
    }

    /**
     * Builds a page of merged modules and fills its pagination; any exception from lookup, merge
     * or slicing is turned into a 404 with a JSON errors array.
     */
    @Override
    public Response getModules(String name, String moduleGroups, int limit, int offset) {
        try {
            // Try to get cached index or create one and fill the response
            Modules modules = getPaginatedModules(name, moduleGroups, limit, offset);
            return Response.ok(generateModulesResult(modules, name, moduleGroups, limit, offset)).build();
            // Error handling
        } catch (Exception e) {
            log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
            String msg = "404 Not found";
            log.error("Unable to get puppet metadata for module '{}'", name);
            // The body has the shape {"errors": ["404 Not found"]}, which is the same as the other
            // error responses in this class.
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"errors\": [\"" + msg + "\"] }").build();
        }
    }

    /**
     * Answers every call with 404 and the JSON errors body, without touching any repository.
     */
    @Override
    public Response getRootModules(String moduleGroups, int limit, int offset) {
        // TBD implement merge client side
        String msg = "404 Not found";
        log.error("Unable to get puppet metadata for all module '{}'", moduleGroups);
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"errors\": [\"" + msg + "\"] }").build();
    }

    /**
     * Looks up a single module by name through the merged modules index, returns 404 if it isn't found
     */
    @Override
    public Response getModule(String name) {
        // Empty groups and offset 0 are passed. Limit 0 is adjusted inside getPaginatedModules,
        // and only the first entry of the resulting page is returned.
        String moduleGroups = StringUtils.EMPTY;
        int offset = 0;
        int limit = 0;
        try {
            // Try to get cached index or create one and fill the response
            Modules modules = getPaginatedModules(name, moduleGroups, limit, offset);
            // Both an empty result and a caught exception fall through to the 404 response below.
            if (CollectionUtils.notNullOrEmpty(modules.getResults())) {
                Module module = modules.getResults().get(0);
                return Response.ok(module).build();
            }
            // Error handling
        } catch (Exception e) {
            log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
            log.debug("Unable to get puppet metadata for module '{}'", name, e);
        }
        String msg = "404 Not found";
        log.error("Unable to get puppet metadata for module '{}'", name);
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"errors\": [\"" + msg + "\"] }").build();
    }

    @Override
    public Response getReleases(String name, String moduleGroups, int limit, int offset) {
        // Adjusted here so that the slice and the pagination block both use the same effective
        // limit.
        limit = PaginationUtils.getAdjustedLimit(limit);
        try {
            // Try to get cached index or create one and fill the response
            List<Release> pkgReleases = getPackageReleasesList(name, moduleGroups);
            int totalFoundResults = pkgReleases.size();
            // Slices the full merged list; for example, 45 releases with offset 20 and limit 20
            // yield entries 20 to 39, and the total stays at 45.
            Releases releases = populateReleasesFromMergedResult(pkgReleases, offset, limit);
            PaginationUtils.generateReleasesResult(releases, name, moduleGroups, limit, offset, totalFoundResults);
            return Response.ok(generateReleasesResult(releases, name, moduleGroups, limit, offset)).build();
            // Error handling
        } catch (Exception e) {
            log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
            log.debug("Unable to get puppet metadata for module '{}'", name, e);
        }
        // Only a caught exception reaches this point, and it answers 400 rather than 404. An empty
        // release list still returns 200 with no results.
        String msg = "'" + name + "'is not a valid release slug";
        log.error(" '{}' is not a valid release slug", name);
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"errors\": [\"" + msg + "\"] }").build();
    }

    /**
     * Like getRootModules, this answers every call with 404 and does no lookup.
     */
    @Override
    public Response getRootReleases(String moduleGroups, int limit, int offset) {
        // TBD implement merge client side
        String msg = "404 Not found";
        log.error("Unable to get puppet metadata for all releases '{}'", moduleGroups);
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"errors\": [\"" + msg + "\"] }").build();
    }

    @Override
    public Response getRelease(String releaseName) {
        // The slug is split by PuppetUtils into module name and version; if either is blank, the
        // method goes straight to 404 without reading any index.
        String name = PuppetUtils.getReleaseName(releaseName);
        String version = PuppetUtils.getReleaseVersion(releaseName);
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
            try {
                String moduleGroups = StringUtils.EMPTY;
                List<Release> releases = getPackageReleasesList(name, moduleGroups);
                if (CollectionUtils.notNullOrEmpty(releases)) {
                    // Linear scan of the module's merged releases. The first release whose version
                    // string equals the requested one exactly is returned.
                    for (Release release : releases) {
                        if (version.equals(release.getVersion())) {
                            return Response.ok(release, MediaType.APPLICATION_JSON_TYPE).build();
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Unable to get puppet metadata for module '{}': {}", name, e.getMessage());
                log.debug("Unable to get puppet metadata for module '{}'", name, e);
            }
        }
        String msg = "404 Not found";
        log.error("Unable to get puppet metadata for release '{}'", releaseName);
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"errors\": [\"" + msg + "\"] }").build();
    }

    @Override
    public Response download(String filename) {
        VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
        // Starts at 404 and is raised to 403 whenever a local or remote source reports forbidden,
        // so a 403 anywhere wins over not-found.
        int errorStatus = 404;
        // First try to locate file in local repos
        PuppetWorkContext puppetWorkContext = new PuppetPackageWorkContext(puppetService);
        // Covers both local repos and remote caches, so files already cached are served before any
        // remote is contacted.
        Set<LocalRepo> localRepos = virtualRepo.getResolvedLocalAndCachedRepos();
        for (LocalRepo localRepo : localRepos) {
            Repo<PuppetWorkContext> repo = new ArtifactoryService(puppetWorkContext, localRepo.getKey());
            PuppetLocalRepoHandler handler = new PuppetLocalRepoHandler(repo, context);
            try {
                // A not-found result is ignored and the next repo is tried. A forbidden result
                // records 403 and also moves on, so a later repo can still serve the file.
                Artifact puppetFile = handler.findPuppetFile(filename);
                RepoPath puppetFileRepoPath = RepoPathFactory.create(localRepo.getKey(), puppetFile.getPath());
                // The file's path in the member repo is checked against the virtual repo's accept
                // rules. A rejected hit is skipped, and the next repo is searched.
                if (!virtualRepo.accepts(puppetFileRepoPath)) {
                    log.debug("Puppet file '{}' is not accepted by the virtual repo.", puppetFileRepoPath);
                    continue;
                }
                return handler.download(puppetFile);
            } catch (PuppetNotFoundException e) {
                //Ignore
            } catch (PuppetForbiddenException e) {
                errorStatus = 403;
            }
        }
        // Now try to get the file via the remote repos
        String layoutPath = PuppetUtils.getLayoutPath(filename);
        RepoPath layoutRepoPath = RepoPathFactory.create(virtualRepo.getKey(), layoutPath);
        if (virtualRepo.accepts(layoutRepoPath)) {
            Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
            for (RemoteRepo remoteRepo : remoteRepos) {
                PuppetRemoteRepoHandler handler = new PuppetRemoteRepoHandler(applicationContext, remoteRepo.getKey(),
                        context);
                Response response = handler.download(filename);
                // Only a 200 ends the search. Other statuses are kept just to decide between 403
                // and 404 for the final answer.
                if (response.getStatus() == 200) {
                    return response;
                }
                // Remember the first 403 in case we don't have a 200
                errorStatus = response.getStatus() == 403 ? 403 : errorStatus;
            }
        } else {
            log.debug("The puppet virtual repo '{}' does not accept path '{}' in remote repos.", virtualRepo.getKey(),
                    layoutPath);
        }
        // Returns 403 if any source reported forbidden, and 404 otherwise. This error response
        // carries no body.
        return Response.status(errorStatus).build();
    }

    /**
     * Will return paginated modules list - the function will also save the merged result to cache if it wasn't cached
     */
    private Modules getPaginatedModules(String name, String moduleGroups, int limit, int offset) {
        // The path depends on the name only; for example, "example-ntp" gives
        // `.puppet/example-ntp/modules-list.json`. A cached index is therefore reused whatever
        // moduleGroups are passed.
        String moduleCachePath = getModuleCachePath(name);
        Modules modules = new Modules();
        // An unknown key throws here; the callers' catch blocks turn that into an error response.
        VirtualRepo virtualRepo = Objects.requireNonNull(repositoryService.virtualRepositoryByKey(repoKey));
        RepoPath moduleCacheRepoPath = RepoPathFactory.create(repoKey, moduleCachePath);
        // Wraps the cache path so the virtual cache can be queried without an incoming request.
        InternalRequestContext requestContext = new NullRequestContext(moduleCacheRepoPath);
        RepoResource cachedResource = getCachedResourceIfNotExpired(virtualRepo, requestContext);
        // Adjusted after the cache lookup but before slicing, and it applies to both the cached
        // and the freshly merged branch.
        limit = PaginationUtils.getAdjustedLimit(limit);
        if (cachedResource == null) {
            // On a miss or an expired entry, the members are merged and the index is saved. A
            // failed save is only logged, so this request is still served from the merged list.
            List<Module> mergedResult = getMergedModulesAndSave(applicationContext, repoKey, name, moduleGroups,
                    moduleCacheRepoPath);
            modules = populateModulesFromMergedResult(mergedResult, offset, limit);
        } else {
            log.debug("Reading cached releases from path: '{}'", moduleCacheRepoPath);
            try (InputStream stream = virtualRepo.getResourceStreamHandle(requestContext, cachedResource)
                    .getInputStream()) {
                // The ArrayList subclass gives Jackson a concrete element type to deserialize
                // into.
                List<Module> moduleListFromCache = JacksonReader.streamAsClass(stream, ModuleList.class);
                modules = populateModulesFromMergedResult(moduleListFromCache, offset, limit);
            } catch (IOException |
                    RepoRejectException |
                    BinaryRejectedException e) {
                // On a read failure, the empty Modules created at the start is returned; getModule
                // then answers 404 and getModules 200 with no results.
                log.error("Failed to get cached result for puppet module '{}': {}", name, e.getMessage());
                log.debug("Failed to get cached result for puppet module '{}'", name, e);
            }
        }
        return modules;
    }

    private List<Module> getMergedModulesAndSave(ApplicationContext applicationContext, String repoKey, String name,
            String moduleGroups, RepoPath moduleCacheRepoPath) {
        log.debug("Fetching and merging modules for module '{}'", name);
        // A new merger is built on every cache miss, and moduleGroups reach the merge only through
        // this call.
        PuppetModulesMerger modulesMerger = new PuppetModulesMerger(applicationContext, repoKey, name, moduleGroups);
        List<Module> mergedResult = modulesMerger.getMergedResult();
        saveCachedResult(moduleCacheRepoPath, mergedResult);
        return mergedResult;
    }

    private Modules populateModulesFromMergedResult(List<Module> mergedResult, int offset, int limit) {
        Modules modules = new Modules();
        // Here size = min(limit, total − offset). For example, total 45, offset 40 and limit 20
        // give size 5, so indices 40 to 44 are used. If offset is at or past the total, size is
        // zero or negative and nothing is added.
        int size = Math.min(limit, mergedResult.size() - offset);
        for (int i = offset; i < size + offset; i++) {
            modules.getResults().add(mergedResult.get(i));
        }
        // The total is always the full merged size, not the number of entries in this page.
        modules.getPagination().setTotal(mergedResult.size());
        return modules;
    }

    private void saveCachedResult(RepoPath cacheRepoPath, List<?> mergedResult) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Writes the list as a JSON array, which the read path parses back through ModuleList
            // or ReleaseList.
            byte[] bytes = objectMapper.writeValueAsBytes(mergedResult);
            // Stored at the cache path in the virtual repo, where getCachedResourceIfNotExpired
            // later looks for it.
            repositoryService.saveFileInternal(cacheRepoPath, new ByteArrayInputStream(bytes));
        } catch (IOException |
                RepoRejectException |
                BinaryRejectedException e) {
            log.warn("Failed to save cached merge result to path '{}': {}", cacheRepoPath, e.toString());
            log.debug("Failed to save cached merge result to path '{}'.", cacheRepoPath, e);
        }
    }

    private List<Release> getMergedReleasesAndSave(ApplicationContext applicationContext, String repoKey, String name,
            String moduleGroups, RepoPath releasesCacheRepoPath) {
        log.debug("Fetching and merging releases for module '{}'", name);
        // Mirrors getMergedModulesAndSave, but for releases. The save result is not checked, so a
        // failed write means the next request merges again.
        PuppetReleasesMerger releasesMerger = new PuppetReleasesMerger(applicationContext, repoKey, name, moduleGroups);
        List<Release> mergedResult = releasesMerger.getMergedResult();
        saveCachedResult(releasesCacheRepoPath, mergedResult);
        return mergedResult;
    }

    private List<Release> getPackageReleasesList(String name, String moduleGroups) {
        VirtualRepo virtualRepo = Objects.requireNonNull(repositoryService.virtualRepositoryByKey(repoKey));
        // Like the modules cache, this is keyed by module name only, under `release-list.json`.
        String releasesCachePath = getReleaseCachePath(name);
        RepoPath releasesCacheRepoPath = RepoPathFactory.create(repoKey, releasesCachePath);
        InternalRequestContext reqCtx = new NullRequestContext(releasesCacheRepoPath);
        RepoResource cachedResource = getCachedResourceIfNotExpired(virtualRepo, reqCtx);
        // Stays null if reading the cache fails; the return statement turns that into an empty
        // list, so callers never see null.
        List<Release> results = null;
        if (cachedResource == null) {
            results = getMergedReleasesAndSave(applicationContext, repoKey, name, moduleGroups, releasesCacheRepoPath);
        } else {
            log.debug("Reading cached releases from path: '{}'", releasesCacheRepoPath);
            try (InputStream stream = virtualRepo.getResourceStreamHandle(reqCtx, cachedResource).getInputStream()) {
                results = JacksonReader.streamAsClass(stream, ReleaseList.class);
            } catch (IOException | RepoRejectException | BinaryRejectedException e) {
                log.error("Failed to get cached result for puppet module '{}' releases: {}", name, e.getMessage());
                log.debug("Failed to get cached result for puppet module '{}' releases.", name, e);
            }
        }
        return results != null ? results : Collections.emptyList();
    }

    @Nullable
    private RepoResource getCachedResourceIfNotExpired(VirtualRepo virtualRepo, InternalRequestContext requestContext) {
        // The period is configured in seconds and converted to milliseconds. For example, 3600 s
        // becomes 3,600,000 ms, so an entry last modified 4,000,000 ms ago is treated as expired.
        long reindexPeriod = ConstantValues.puppetReindexPeriodInSeconds.getLong() * 1000;
        RepoResource cachedResource = virtualRepo.getInfoFromVirtualCache(requestContext);
        if (cachedResource != null) {
            log.debug("Found cached result: '{}'", cachedResource.getRepoPath());
            // The comparison is strict, so an entry exactly one period old is still used.
            boolean cacheExpired = cachedResource.getLastModified() < System.currentTimeMillis() - reindexPeriod;
            if (cacheExpired) {
                log.debug("Puppet releases index cache in '{}' has expired.", cachedResource.getRepoPath());
                cachedResource = null;
            }
        }
        return cachedResource;
    }

    private Modules generateModulesResult(Modules modules, String name, String moduleGroups, int limit, int offset) {
        // The URL path is fixed per endpoint, and the remaining pagination fields are echoed from
        // the request.
        updatePagination(modules.getPagination(), name, "/v3/modules?query=", moduleGroups, limit, offset);
        return modules;
    }

    private Releases generateReleasesResult(Releases releases, String name, String moduleGroups, int limit,
            int offset) {
        // Sets only the descriptive pagination fields; the total was already set while slicing.
        updatePagination(releases.getPagination(), name, "/v3/releases?module=", moduleGroups, limit, offset);
        return releases;
    }

    private Releases populateReleasesFromMergedResult(List<Release> mergedResult, int offset, int limit) {
        Releases releases = new Releases();
        // Uses the same slice arithmetic as populateModulesFromMergedResult, with the same
        // behaviour when offset is past the end.
        int size = Math.min(limit, mergedResult.size() - offset);
        for (int i = offset; i < size + offset; i++) {
            releases.getResults().add(mergedResult.get(i));
        }
        releases.getPagination().setTotal(mergedResult.size());
        return releases;
    }

    private String getReleaseCachePath(String moduleName) {
        // The module name is inserted unchanged; for example, "example-ntp" gives
        // `.puppet/example-ntp/release-list.json`.
        return new StringBuilder().append(".puppet/").append(moduleName).append("/").append(RELEASE_CACHE).toString();
    }

    private String getModuleCachePath(String moduleName) {
        return new StringBuilder().append(".puppet/").append(moduleName).append("/").append(MODULE_CACHE).toString();
    }

    /**
     * Subclasses keep the element type available at runtime despite generic erasure, so
     * JacksonReader builds Module and Release objects.
     */
    private static class ModuleList extends ArrayList<Module> {
    }

    private static class ReleaseList extends ArrayList<Release> {
    }

    private void updatePagination(Pagination pagination, String name, String urlPath, String moduleGroups, int limit,
            int offset) {
        pagination.setModuleName(name);
        pagination.setUrlPath(urlPath);
        pagination.setModuleGroups(moduleGroups);
        // A limit of 0 is reported as 20 in the pagination block; this does not change which
        // results were sliced.
        if (limit != 0) {
            pagination.setLimit(limit);
        } else {
            pagination.setLimit(20);
        }
        pagination.setOffset(offset);
    }
}
