/*
 * Serves NuGet package metadata for local, cache and remote repositories, keeping one in-memory
 * sorted set of package entries per repository key in a concurrent map. Lookups try that cache
 * first. When it is absent, they either wait for a synchronous build or, for id and
 * id-plus-version filters, run an AQL query and start a background build. Upload and delete hooks
 * merge or remove single entries in the existing set. For remote repositories, the code sends
 * OData GET requests, parses the XML with XStream and rewrites entry ids, download links and
 * next-page links so they point at the caller's base URL.
 */
package org.talleto.addon.nuget;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.jalrenor.repomd.nuget.NuGetMetadataExtractor;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.nuget.aql.NuGetAqlQueryCreator;
import org.talleto.addon.nuget.aql.NuGetByIdAndVersionAqlQueryCreator;
import org.talleto.addon.nuget.aql.NuGetByIdAqlQueryCreator;
import org.talleto.addon.nuget.search.NuPkgSearchResult;
import org.talleto.addon.nuget.spec.NuSpecPackage;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.NuGetConfiguration;
import org.talleto.factory.xstream.XStreamFactory;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.Link;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nuget.odata.filter.NuGetAcceptsAllFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdAndVersionFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPartialIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetSearchFilter;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service with default singleton scope, one instance is shared by all callers, so the
 * cache map and key set below are reached concurrently by request threads and by the cache
 * builder.
 */
@Service
public class NuGetServiceImpl implements InternalNuGetService {
    private static final Logger log = LoggerFactory.getLogger(NuGetServiceImpl.class);

    /**
     * Maps each concrete filter class to the delegate that narrows a cached set for it. Lookup
     * uses filter.getClass(), so a subclass of a registered filter does not match and falls back
     * to the pass-through delegate in filterCachedPackages.
     */
    private final Map<Class<? extends NuGetPackagesFilterBase>, NuGetPackagesFilterDelegate>
            filterDelegateMap;
    /**
     * Only filters with an entry here can be answered straight from the database before a
     * repository's cache exists; every other filter forces a synchronous cache build.
     */
    private final Map<Class<? extends NuGetPackagesFilterBase>, NuGetAqlQueryCreator>
            aqlQueryCreatorMap;
    private InternalRepositoryService repositoryService;
    private AuthorizationService authService;
    private AqlService aqlService;
    /**
     * Does the actual cache building: it is handed the shared cache map and a repo key, and this
     * class reads the result back from the map afterwards.
     */
    private NuGetCacheBuilderService nuGetCacheBuilderService;
    // holds repo caches ready to serve by using their names as keys
    private Map<String, NavigableSet<NuGetPkgV2CacheEntry>> cache = new ConcurrentHashMap<>();
    /**
     * Reusable parsers, created only when the reuse flag is on at construction; otherwise they
     * stay null and each remote call builds its own XStream instance.
     */
    XStream remoteFeedParser;
    XStream remoteEntryParser;
    /**
     * Records every key whose cache build has been started, whether sync or async. Nothing shown
     * here ever removes a key, so an async build is requested at most once per key for the life of
     * this instance.
     */
    private Set<String> repoKeyCacheComputingOrComputed = ConcurrentHashMap.newKeySet();

    /**
     * Registers one filter delegate for each supported OData filter type and AQL query creators
     * for the two lookups that can skip the cache. It also builds the shared XStream parsers when
     * the reuse flag is set.
     */
    @Autowired
    public NuGetServiceImpl(
            InternalRepositoryService repositoryService,
            AuthorizationService authService,
            AqlService aqlService,
            NuGetCacheBuilderService nuGetCacheBuilderService) {
        this.repositoryService = repositoryService;
        this.authService = authService;
        this.aqlService = aqlService;
        this.nuGetCacheBuilderService = nuGetCacheBuilderService;
        this.filterDelegateMap = new HashMap<>();
        this.addFilterDelegate(
                NuGetAcceptsAllFilter.class,
                new NuGetPackagesFilterDelegate.AcceptsAll()
        );
        this.addFilterDelegate(
                NuGetByIdAndVersionFilter.class,
                new NuGetPackagesFilterDelegate.ByIdAndVersion()
        );
        this.addFilterDelegate(
                NuGetByIdFilter.class,
                new NuGetPackagesFilterDelegate.ById()
        );
        this.addFilterDelegate(
                NuGetByIdsFilter.class,
                new NuGetPackagesFilterDelegate.ByIds()
        );
        this.addFilterDelegate(
                NuGetPartialIdFilter.class,
                new NuGetPackagesFilterDelegate.PartialId()
        );
        this.addFilterDelegate(
                NuGetSearchFilter.class,
                new NuGetPackagesFilterDelegate.Search()
        );

        // The flag is read once here but read again on each remote call to choose between these
        // shared parsers and a fresh instance.
        if (ConstantValues.nuGetXStreamReusageForRemoteMetadataEnabled.getBoolean()) {
            this.remoteFeedParser = XStreamFactory.createMissingFieldTolerating(
                    new Class[]{Entry.class, Feed.class, Link.class, Properties.class});
            this.remoteEntryParser = XStreamFactory.createMissingFieldTolerating(
                    new Class[]{Entry.class, Link.class, Properties.class});
            // The single-entry response has a root element named "entry", so the alias lets it
            // deserialize straight into Entry without a surrounding feed.
            this.remoteEntryParser.alias("entry", Entry.class);
        }

        // Plain HashMap is enough because both maps are filled only in the constructor and read
        // afterwards.
        aqlQueryCreatorMap = new HashMap<>();
        aqlQueryCreatorMap.put(
                NuGetByIdFilter.class,
                new NuGetByIdAqlQueryCreator()
        );
        aqlQueryCreatorMap.put(
                NuGetByIdAndVersionFilter.class,
                new NuGetByIdAndVersionAqlQueryCreator()
        );
    }

    /**
     * The generic parameter ties the delegate's filter type to the class key, so a ById delegate
     * cannot be registered under another filter class.
     */
    private <T extends NuGetPackagesFilterBase> void addFilterDelegate(Class<T> clazz,
                                                                       NuGetPackagesFilterDelegate<T>
                                                                               delegate) {
        filterDelegateMap.put(clazz, delegate);
    }

    /**
     * Passed to every filter delegate. The disable flag is read on each evaluation, so toggling it
     * takes effect without a restart. When enabled, every repo path of the entry must be readable;
     * an entry with no repo paths passes because allMatch on an empty stream is true.
     */
    private final Predicate<NuGetPkgV2CacheEntry> canRead = (input) -> {
        boolean disablePermissionCheck = ConstantValues.disablePermissionCheckOnNuGetSearch.getBoolean();
        return disablePermissionCheck || input.getRepoPaths().stream().allMatch(p -> authService.canRead(p));
    };

    @Override
    public void populateCacheIfNeeded(String repoKey, boolean force) {
        // The returned set is discarded; only the side effect of having the cache present in the
        // map matters here.
        getOrCreateCachedPackages(repoKey, force);
    }

    /**
     * If cache not found or should be re-initialized, cache will be built synchronously
     *
     * @param repoKey Logical name of the repository to find
     * @param force   force re-new of cache
     */
    NavigableSet<NuGetPkgV2CacheEntry> getOrCreateCachedPackages(String repoKey, boolean force) {
        // Without force, an existing entry is returned as is. A missing entry still falls through
        // to a build, so force only matters when the cache already exists.
        if (!force && cache.containsKey(repoKey)) {
            return cache.get(repoKey);
        } else {
            // Returns null for keys that are not local or cache repositories, such as virtual or
            // remote keys, and in that case no build is attempted.
            LocalRepo localOrCacheRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
            if (localOrCacheRepo == null) {
                log.debug("Could not find local or cache repository for key '{}'", repoKey);
                return null;
            }
            log.debug("Building cache sync for repo {}", repoKey);
            // Marked before building so a concurrent non-blocking request for the same key will
            // not also start an async build.
            repoKeyCacheComputingOrComputed.add(repoKey);
            // Blocks the caller until the builder has put the set for this key into the shared
            // map; the map is then re-read below.
            nuGetCacheBuilderService.build(cache, repoKey);
        }

        return cache.get(repoKey);

    }

    /**
     * Starts a cache build without waiting, used after a database-only lookup so later calls can
     * be served from memory.
     */
    void createCachedPackagesNonBlocked(String repoKey) {
        if (cache.containsKey(repoKey)) {
            return;
        } else {
            LocalRepo localOrCacheRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
            if (localOrCacheRepo == null) {
                log.debug("Could not find local or cache repository for key '{}'", repoKey);
                return;
            }
            // Set.add returns false if the key was already recorded by an earlier sync or async
            // build, so at most one async build is started per key.
            if (repoKeyCacheComputingOrComputed.add(repoKey)) {
                log.debug("Building cache async for repo {}", repoKey);
                nuGetCacheBuilderService.buildAsync(cache, repoKey);
            }
        }
    }

    /**
     * Searches for the package inside repoKey, first in the in-memory cache and then in the database
     *
     * @param repoKey     The local repo to search
     * @param pkgId:      Package name
     * @param pkgVersion: Package version
     * @return Package path
     */
    @Override
    @Nullable
    public String getPackagePath(String repoKey, String pkgId, String pkgVersion, boolean isRemote) {
        // Null means the package was not found in either the cache or the database.
        String path = null;
        // Remote repositories are looked up in memory only when in-memory remote caches are
        // enabled. Their cached content lives under the repo key plus "-cache", for example
        // "nuget-remote" becomes "nuget-remote-cache".
        if (!isRemote || ConstantValues.inMemoryNuGetRemoteCaches.getBoolean()) {
            path = getPackagePathFromCache(isRemote ? repoKey + "-cache" : repoKey, pkgId, pkgVersion);
        }
        if (path != null) {
            log.debug("Found package {}:{} in cache under path: {}", pkgId, pkgVersion, path);
        } else {
            // Reached both on a cache miss and when the remote in-memory cache is disabled. It
            // receives the original key, not the "-cache" one.
            path = getPackagePathFromDb(repoKey, pkgId, pkgVersion, isRemote);
        }
        return path;
    }

    /**
     * Reads the map directly and never triggers a build, so a repository whose cache has not been
     * built yet simply yields null here.
     */
    @Nullable
    private String getPackagePathFromCache(String repoKey, String pkgId, String pkgVersion) {
        NavigableSet<NuGetPkgV2CacheEntry> cachedPackages = cache.get(repoKey);
        if (cachedPackages == null) {
            return null;
        }
        // Reuses the regular filter path, so the canRead permission check applies here too and an
        // unreadable package yields null.
        Set<NuGetPkgV2CacheEntry> filteredPackages = filterCachedPackages(repoKey,
                new NuGetByIdAndVersionFilter(pkgId, pkgVersion, false), cachedPackages);
        if (filteredPackages == null || !filteredPackages.iterator().hasNext()) {
            return null;
        }
        // Only the first matching entry and its first repo path are used; when several paths share
        // one id and version, HashSet iteration order decides which one is returned.
        Set<RepoPath> repoPaths = filteredPackages.iterator().next().getRepoPaths();
        return repoPaths == null || !repoPaths.iterator().hasNext() ?
                null :
                repoPaths.iterator().next().getPath();
    }

    /**
     * Tries the conventional file name first and only falls back to a property query when no file
     * exists at that path.
     */
    private String getPackagePathFromDb(String repoKey, String pkgId, String pkgVersion, boolean isRemote) {
        // For id "Foo" and version "1.2.3", the path checked is "Foo.1.2.3.nupkg" at the
        // repository root.
        String defaultPath = pkgId + "." + pkgVersion + ".nupkg";
        if (repositoryService.exists(RepoPathFactory.create(repoKey, defaultPath))) {
            return defaultPath;
        }
        // The keys are the node property names for id and version, and both must match in the
        // query built by createQuery.
        Map<String, String> searchProperties = Maps.newHashMap();
        searchProperties.put(NuGetProperties.Id.nodePropertyName(), pkgId);
        searchProperties.put(NuGetProperties.Version.nodePropertyName(), pkgVersion);

        // When several artifacts match, the first row returned by the query wins.
        Optional<FileInfoImpl> artifact = findArtifact(repoKey, searchProperties, isRemote);
        return artifact.map(f -> f.getRepoPath().getPath()).orElse(null);
    }

    /**
     * Returns empty without querying when the repository descriptor is missing or blacked out.
     * That check uses the key as given, while the query itself uses the "-cache" key for remote
     * repositories.
     */
    private Optional<FileInfoImpl> findArtifact(String repoKey, Map<String, String> searchProperties, boolean isRemote) {
        if (isRepoBlackedOut(repoKey)) {
            return Optional.empty();
        }
        AqlApiItem query = createQuery(isRemote ? repoKey + "-cache" : repoKey, searchProperties);
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        log.debug("Successfully finished to find artifacts by properties");
        // The eager result is fully loaded, and only its first row is converted to a FileInfo.
        return result.getResults().stream().map(ArtifactoryService.toFileInfo).findFirst();
    }


    /**
     * Builds an AND of the repository-equals clause and one property clause per map entry; an
     * empty map yields a query on the repository alone.
     */
    private AqlApiItem createQuery(String repoKey, Map<String, String> searchProperties) {
        AqlBase.AndClause and = AqlApiItem.and();

        // add repo criteria
        and.append(AqlApiItem.repo().equal(repoKey));

        // append properties criteria
        for (String key : searchProperties.keySet()) {
            String value = searchProperties.get(key);
            // Uses the matches comparator, not equals, so how the value is compared depends on
            // AQL's matching rules for that comparator.
            and.append(AqlApiItem.property().property(key, AqlComparatorEnum.matches, value));
        }

        return AqlApiItem.create().filter(and);
    }


    /**
     * A missing descriptor counts as blacked out, so unknown keys also skip the database query.
     */
    private boolean isRepoBlackedOut(String repoKey) {
        LocalRepoDescriptor repoDescriptor = repositoryService.localOrCachedRepoDescriptorByKey(repoKey);
        if (repoDescriptor != null && !repoDescriptor.isBlackedOut()) {
            return false;
        } else {
            log.debug("Repo '{}' is blacked out", repoKey);
            return true;
        }
    }

    /**
     * Upload hook that inserts a package into the repository's in-memory set, or merges it into an
     * existing entry with the same identity under the set's comparator.
     */
    @Override
    public void addNuPkgToRepoCache(RepoPath repoPath, org.talleto.md.Properties properties) {

        String repoKey = repoPath.getRepoKey();
        NuPkgSearchResult nuPkgSearchResult = new NuPkgSearchResult(repoPath, properties);
        // Packages without an id are never indexed, so they cannot be found through the cache.
        if (StringUtils.isBlank(nuPkgSearchResult.getId())) {
            log.warn("NuGet package {} does not have a NuGet ID. Removed from indexing.", repoPath.getId());
            return;
        }
        NuGetPkgV2CacheEntry nuPkgEntry = createNuPkgV2CacheEntry(nuPkgSearchResult);
        // If the cache does not exist yet, this builds it synchronously first. Since that build
        // reads the database, the new package may already be in the set when the merge below runs.
        NavigableSet<NuGetPkgV2CacheEntry> repoCacheEntities = getCachedPackages(repoKey);
        if (repoCacheEntities == null) {
            log.debug("Packages cache was not retrieved for repo {}", repoKey);
            return;
        }
        // contains and ceiling use the set's comparator, so when contains is true, ceiling returns
        // the equal element already stored. That element is then updated in place instead of being
        // replaced.
        if (repoCacheEntities.contains(nuPkgEntry)) {
            NuGetPkgV2CacheEntry entry = repoCacheEntities.ceiling(nuPkgEntry);
            if (entry != null) {
                // The new repo path is added to the stored entry's paths and the stored properties
                // are replaced with the fresh ones.
                entry.addRepoPath(nuPkgEntry.getRepoPaths());
                entry.setProperties(nuPkgEntry.getProperties());
            }
        } else {
            repoCacheEntities.add(nuPkgEntry);
        }
        String repoPaths = nuPkgEntry.repoPathsSetToString();
        log.debug("Added NuPkg path '{}' with id of '{}' and version '{}' to cache.", repoPaths,
                nuPkgEntry.getProperties().getId(), nuPkgEntry.getProperties().getVersion());
    }

    /**
     * Fills the search result with download count and file info from the repository service, then
     * has the builder service produce the properties stored in the entry.
     */
    private NuGetPkgV2CacheEntry createNuPkgV2CacheEntry(NuPkgSearchResult searchResult) {
        RepoPath searchResultRepoPath = searchResult.getRepoPath();
        // Stats may be missing; in that case the download count on the result is left untouched.
        StatsInfo statsInfo = repositoryService.getStatsInfo(searchResultRepoPath);
        if (statsInfo != null) {
            searchResult.setDownloadCount(statsInfo.getDownloadCount());
        }

        FileInfo fileInfo = repositoryService.getFileInfo(searchResultRepoPath);
        searchResult.setFileInfo(fileInfo);

        // A fresh mutable set is used so later merges and removals can change the entry's paths.
        Set<RepoPath> repoPathSet = new HashSet<>();
        repoPathSet.add(searchResult.getRepoPath());
        return new NuGetPkgV2CacheEntry(repoPathSet, nuGetCacheBuilderService.getNuPkgEntryProperties(searchResult));
    }

    /**
     * Delete hook. Like the add hook, it builds the repository's cache first if absent, then takes
     * one repo path away from the matching entry.
     */
    @Override
    public void removeNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion) {
        NavigableSet<NuGetPkgV2CacheEntry> repoCacheEntities = getCachedPackages(repoPath.getRepoKey());
        if (repoCacheEntities == null) {
            log.debug("Couldn't get packages cache for repo: {} ", repoPath.getRepoKey());
            return;
        }
        // The entry carries only id, version and the one path; it serves as a search key for the
        // set's comparator and is never inserted.
        NuGetPkgV2CacheEntry cacheEntry = createDummyNuGetPkgV2CacheEntry(repoPath, packageId, packageVersion);
        removeEntryFromCache(cacheEntry, repoCacheEntities);
        log.debug("Removed NuPkg id '{}' and version '{}' of repo '{}' from cache.", packageId, packageVersion, repoPath.getRepoKey());
    }

    /**
     * Only id and version are set on the properties, so the set's comparator must identify entries
     * by these fields for the lookup to find the stored entry.
     */
    private NuGetPkgV2CacheEntry createDummyNuGetPkgV2CacheEntry(RepoPath repoPath, String packageId, String packageVersion) {
        Properties props = new Properties();
        props.setId(packageId);
        props.setVersion(packageVersion);
        Set<RepoPath> repoPathSet = new HashSet<>();
        repoPathSet.add(repoPath);
        return new NuGetPkgV2CacheEntry(repoPathSet, props);
    }

    /**
     * Remove the entry from cache. The repo paths of the given entry are removed from the matching cached entry's
     * repoPaths set. If no repo paths are left, the cached entry itself is removed as well.
     *
     * @param cacheEntry      The entry to remove
     * @param repoCacheEntities The cache of the repo to remove the entry from
     */
    private void removeEntryFromCache(NuGetPkgV2CacheEntry cacheEntry, NavigableSet<NuGetPkgV2CacheEntry> repoCacheEntities) {
        // Does nothing when no entry with the same id and version is cached.
        if (repoCacheEntities.contains(cacheEntry)) {
            // ceiling returns the equal stored element here because contains already proved one
            // exists.
            NuGetPkgV2CacheEntry entry = repoCacheEntities.ceiling(cacheEntry);
            if (entry != null) {
                entry.removeRepoPath(cacheEntry.getRepoPaths());
                if (entry.getRepoPaths().isEmpty()) {
                    // Removes by the dummy key, which matches the stored entry through the
                    // comparator. A package with another path still present stays cached with the
                    // remaining paths.
                    repoCacheEntities.remove(cacheEntry);
                }
            }
        }
    }

    /**
     * Returns the packages of repoKey that pass the filter as list.
     * 1. First it records packages properties, the packages arrive sorted as described in comparator of
     * NuGetPkgV2CacheEntry
     * 2. Then it set the IsLatestVersion/IsAbsoluteLatestVersion.
     * The first of each package ID is marked as IsAbsoluteLatestVersion.
     * The first non-pre-release of each package ID is marked as IsLatestVersion.
     *
     * @param repoKey A repo, which can be a local or local-cache repository
     * @return List of all packages from the repository
     */
    @Override
    @Nonnull
    public List<PackageEntityV2> assembleLocalPackages(String repoKey, NuGetPackagesFilterBase filter) {
        return getPackagesFromCacheOrDatabase(repoKey, filter);
    }

    /**
     * Same rule as the canRead predicate, but without the disable flag; callers check the flag
     * themselves.
     */
    private boolean canReadRepoPaths(NuGetPkgV2CacheEntry entry) {
        return entry.getRepoPaths().stream()
                .allMatch(repoPath -> authService.canRead(repoPath));
    }

    /**
     * Converts the filtered entries into feed entries and sets the latest-version flags. It treats
     * the first entry met for each id as that id's newest version, which only holds if entries of
     * one id are adjacent in the set's iteration order.
     */
    private List<PackageEntityV2> getPackagesFromCacheOrDatabase(String repoKey, final NuGetPackagesFilterBase filter) {
        Set<NuGetPkgV2CacheEntry> packages = getPackagesEntries(repoKey, filter);
        // Entries are added at the front, so the returned list is in reverse iteration order while
        // the flags are decided in iteration order.
        LinkedList<PackageEntityV2> resultList = Lists.newLinkedList();
        boolean foundLatest = false;
        String previousPackageId = null;
        for (NuGetPkgV2CacheEntry aPackage : packages) {
            Entry currentPackage = new Entry(aPackage.getProperties());
            // The entry is added before its flags are set; it is the same object, so the flags
            // below still show up in the list.
            resultList.addFirst(currentPackage);
            String currentPackageId = currentPackage.getId();
            // Detects a change of id. For ids A, A, B, each met newest first, the first A and the
            // B both start a new group.
            if (!StringUtils.equals(previousPackageId, currentPackageId)) {  // first occurrence of a package id
                foundLatest = false;
                previousPackageId = currentPackageId;
                currentPackage.setAbsoluteLatestVersion(true);
                // IsLatestVersion goes to the first version of an id if it is stable; otherwise
                // foundLatest stays false and the search continues through that id's older
                // entries.
                if (!currentPackage.getIsPreRelease()) {   // not a pre-release
                    foundLatest = true;
                    currentPackage.setLatestVersion(true);
                }
                else {
                    currentPackage.setLatestVersion(false);
                }
            }
            else {
                // Only the first entry of each id is absolute latest. For A 2.0-beta, A 1.5 and A
                // 1.0, the beta is absolute latest, 1.5 is latest and 1.0 is neither.
                currentPackage.setAbsoluteLatestVersion(false);
                // foundLatest ensures only the first stable version in each id group gets
                // IsLatestVersion.
                if (!foundLatest && !currentPackage.getIsPreRelease()) {  // first non-pre-release
                    foundLatest = true;
                    currentPackage.setLatestVersion(true);
                }
                else {
                    currentPackage.setLatestVersion(false);
                }
            }
        }

        return resultList;
    }

    /**
     * Chooses the source of entries: the existing cache, a direct AQL query for id-based filters,
     * or a synchronous cache build for all other filters. The result is then narrowed by the
     * filter delegate.
     */
    Set<NuGetPkgV2CacheEntry> getPackagesEntries(String repoKey, NuGetPackagesFilterBase filter) {
        NavigableSet<NuGetPkgV2CacheEntry> packages;
        // A cache that is still being built asynchronously is not in the map yet, so such calls
        // keep taking the database path until the build completes.
        if (cache.containsKey(repoKey)) {
            log.debug("got packages of repo {} from cache", repoKey);
            return filterCachedPackages(repoKey, filter, cache.get(repoKey));
        } else {
            // Only the ById and ByIdAndVersion filters have a query creator, so only those avoid
            // waiting for a full cache build.
            if (this.aqlQueryCreatorMap.containsKey(filter.getClass())) {
                log.debug("the filter is '{}' and it should not wait for cache", filter.getClass());
                AqlApiItem aqlQuery = aqlQueryCreatorMap.get(filter.getClass()).getAql(repoKey, filter);
                Collection<NuPkgSearchResult> searchResults = nuGetCacheBuilderService.populateRowsToSearchResult(aqlQuery, repoKey);
                packages = nuGetCacheBuilderService.transformToNuGetCacheEntry(searchResults);
                // Starts a background build so later lookups can use the cache; it is skipped when
                // a build for this key was already started.
                createCachedPackagesNonBlocked(repoKey);
            } else {
                log.debug("the filter is '{}' and it will wait for cache", filter.getClass());
                // May block on a full build and returns null if the key is not a local or cache
                // repository.
                packages = getCachedPackages(repoKey);
            }
            return filterCachedPackages(repoKey, filter, packages);
        }
    }

    /**
     * Falls back to a delegate whose subset returns the whole cached set, so unregistered filter
     * types receive every package, still subject to the delegate's accept logic and permission
     * predicate.
     */
    private Set<NuGetPkgV2CacheEntry> filterCachedPackages(
            String repoKey, NuGetPackagesFilterBase filter, NavigableSet<NuGetPkgV2CacheEntry> cachedPackages) {
        NuGetPackagesFilterDelegate filterDelegate = filterDelegateMap.getOrDefault(
                filter.getClass(),
                new NuGetPackagesFilterDelegate() {
                    @Override
                    NavigableSet<NuGetPkgV2CacheEntry> subset(String repoKey, NavigableSet cached,
                                                              NuGetPackagesFilterBase filter) {
                        return cached;
                    }
                }
        );
        // Raw types are used here because the map's value type is not tied to the filter's class
        // at compile time; the pairing is guaranteed only by addFilterDelegate.
        return filterDelegate.accept(filter, cachedPackages, repoKey, this.canRead);
    }

    /**
     * Builds the cache synchronously if needed, then applies permission, SemVer 2 and property
     * filters to the stored properties.
     */
    @Override
    public List<Properties> getMetadata(String repoKey, Map<String, String> filters, boolean isSemVer2Endpoint) {
        NavigableSet<NuGetPkgV2CacheEntry> cachedPackages = getCachedPackages(repoKey);
        boolean disablePermissionCheck = ConstantValues.disablePermissionCheckOnNuGetSearch.getBoolean();
        boolean disableSemVer2Filter = ConstantValues.nuGetDisableSemVer2SearchFilterForLocalRepos.getBoolean();
        // Null means the key is not a local or cache repository; callers get an empty list rather
        // than null.
        if (cachedPackages == null) {
            return Collections.emptyList();
        }
        // On a non-SemVer 2 endpoint, versions that are only valid in SemVer 2 are hidden unless
        // the global switch disables that filter.
        return cachedPackages.stream().filter(entry -> disablePermissionCheck || canReadRepoPaths(entry))
                .filter(entry -> disableSemVer2Filter || isSemVer2Endpoint || !NuGetPackagesFilterBase.isSemVer2AndNotSemVer1(entry.getVersion()))
                .map(NuGetPkgV2CacheEntry::getProperties)
                .filter(p -> applyFilters(filters, p)).collect(Collectors.toList());
    }

    /**
     * Each filter key that is absent from the map is skipped; all present keys must match.
     * nuget.id is an exact case-insensitive match and id is a case-insensitive substring, while
     * title is an exact match and tags, author, description and summary are case-sensitive
     * contains checks.
     */
    private static boolean applyFilters(Map<String, String> filters, org.talleto.addon.nuget.search.feed.Properties p) {
        String packageId = filters.get("nuget.id");
        String version = filters.get("nuget.version");
        String id = filters.get("id");
        String title = filters.get("title");
        String tags = filters.get("tags");
        String author = filters.get("author");
        String description = filters.get("description");
        String summary = filters.get("summary");

        // Versions are compared after trimming SemVer 2 metadata from both sides, so a filter of
        // 1.0.0 matches a stored 1.0.0+abc. Tags are split on a comma followed by whitespace, so
        // "json, http" needs both tags but "json,http" is a single token.
        return (Objects.isNull(packageId) || packageId.toLowerCase().equals(p.getLowerCaseId())) &&
                (Objects.isNull(version) || NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version)
                        .equals(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(p.getVersion()))) &&
                (Objects.isNull(id) || p.getLowerCaseId().contains(id.toLowerCase())) &&
                (Objects.isNull(title) || p.getTitle().equals(title)) &&
                (Objects.isNull(tags) || Arrays.stream(tags.split(",\\s")).allMatch(tag -> p.getTags().contains(tag))) &&
                (Objects.isNull(author) || p.getAuthors().contains(author)) &&
                (Objects.isNull(description) || p.getDescription().contains(description)) &&
                (Objects.isNull(summary) || p.getSummary().contains(summary));
    }

    private NavigableSet<NuGetPkgV2CacheEntry> getCachedPackages(String repoKey) {
        NavigableSet<NuGetPkgV2CacheEntry> packages = getOrCreateCachedPackages(repoKey, false);
        // A null from the non-forced call means the repository was not found or the build left no
        // entry; the forced call retries the build, and still returns null for a missing
        // repository.
        if (packages == null) {
            // not cached yet, force building the cache
            return getOrCreateCachedPackages(repoKey, true);
        }
        return packages;
    }

    /**
     * Queries a remote feed and rewrites it to the caller's base URL. It returns null when the
     * request fails, returns a non-200 status, or the XML cannot be parsed.
     */
    @Override
    public Feed getRemoteFeed(HttpRepo httpRepo, String resourcePrefix, NuGetSearchParameters searchParameters,
                              String requestBaseUrl) {
        // Java skips closing null resources in try-with-resources, so a null response, with its
        // null stream, is safe here.
        try (CloseableHttpResponse response = getRemoteExecutedGetMethod(httpRepo, resourcePrefix, searchParameters);
             InputStream remoteResponseStream = (response != null) ? HttpUtils.getResponseBody(response) : null) {
            if (response != null) {
                // Read the returned response and transform it into a odata atom feed
                Feed remoteFeed;
                // With the flag on, the shared parser built in the constructor is used; otherwise
                // a new missing-field-tolerating instance is built on each call.
                if (ConstantValues.nuGetXStreamReusageForRemoteMetadataEnabled.getBoolean()) {
                    remoteFeed = (Feed) remoteFeedParser.fromXML(remoteResponseStream);
                } else {
                    XStream xStream = XStreamFactory.createMissingFieldTolerating(
                            new Class[]{Entry.class, Feed.class, Link.class, Properties.class});
                    remoteFeed = (Feed) xStream.fromXML(remoteResponseStream);
                }
                // The parsed feed's entries and links are changed in place before it is returned.
                return transformRemoteFeed(remoteFeed, requestBaseUrl);
            }
        } catch (Exception e) {
            log.error(
                    "Error occurred while parsing the response of a remote NuGet query on '{}' with the parameters '{}': {}",
                    httpRepo.getUrl(), searchParameters.toString(), e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Error occurred while parsing the response of a remote NuGet query on '" +
                        httpRepo.getUrl() + "' with the parameters '" + searchParameters.toString() + "'.", e);
            }
        }
        // Reached on a null response and after any caught exception.
        return null;
    }

    @Override
    public Entry getRemotePackageEntry(HttpRepo httpRepo, NuGetSearchParameters searchParameters,
                                       String requestBaseUrl, String contextPath) {
        // For a context path of "(Id='Foo',Version='1.0')", the resource requested becomes
        // "Packages(Id='Foo',Version='1.0')".
        return getRemotePackageEntry(httpRepo, "Packages" + contextPath, searchParameters, requestBaseUrl);
    }

    /**
     * Returns the count the remote reports as a plain text number. It returns -1 on any non-200
     * status, blank body, parse failure or IO error.
     */
    @Override
    public long getRemoteCount(HttpRepo httpRepo, String resourcePrefix, NuGetSearchParameters searchParameters) {
        String remoteNuGetURL = getRemoteNuGetURL(httpRepo, resourcePrefix, searchParameters);
        // This does not go through getRemoteExecutedGetMethod, so non-200 responses are handled
        // here and are closed by try-with-resources.
        try (CloseableHttpResponse response = executeRemoteNuGetCommand(httpRepo, remoteNuGetURL)) {

            int statusCode = response.getStatusLine().getStatusCode();
            String statusLine = response.getStatusLine().toString();
            // Only status 200 is accepted; other success codes such as 204 are treated as
            // failures.
            if (200 == statusCode) {
                try {
                    InputStream responseStream = HttpUtils.getResponseBody(response);
                    String responseString = IOUtils.toString(Objects.requireNonNull(responseStream), Charset.defaultCharset());
                    if (StringUtils.isBlank(responseString)) {
                        log.error("Unable to perform a remote NuGet count on '{}': received blank response. Response status line: {}", remoteNuGetURL, statusLine);
                        return -1;
                    }
                    // The body must be a bare number; surrounding whitespace or extra text makes
                    // parseLong throw, and the exception is logged with -1 returned.
                    return Long.parseLong(responseString);
                } catch (Exception e) {
                    log.error("Error occurred while reading the response of a remote NuGet count on '{}': {}", remoteNuGetURL, e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Error occurred while reading the response of a remote NuGet count on '{}. {}", remoteNuGetURL, e);
                    }
                }
            } else {
                log.error("Unable to perform a remote NuGet count on '{}': {}", remoteNuGetURL, statusLine);
            }
        } catch (IOException e) {
            log.error("Error occurred while performing a remote NuGet count on '{}': {}", remoteNuGetURL, e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Error occurred while performing a remote NuGet count on '{}'. {}", remoteNuGetURL, e);
            }
        }
        return -1;
    }

    /**
     * Rewrites each entry's id and download link and every next link so that clients reach
     * packages and further pages through the requesting server rather than the remote.
     */
    private Feed transformRemoteFeed(final Feed remoteFeed, final String requestBaseUrl) {
        List<Entry> entries = remoteFeed.getEntries();
        if (entries != null) {
            List<Entry> transformedEntries = Lists.newArrayList(Iterables.transform(entries, new Function<Entry, Entry>() {
                @Override
                public Entry apply(Entry input) {
                    // For base URL B, id Foo and version 1.0, the id becomes
                    // "BPackages(Id='Foo',Version='1.0')" and the content src becomes
                    // "BDownload/Foo/1.0", so the base URL is expected to end with a slash.
                    input.setId(requestBaseUrl + "Packages(Id='" +
                            input.getActualId() + "',Version='" +
                            input.getVersion() + "')");
                    String src = requestBaseUrl + "Download/" +
                            input.getActualId() + "/" +
                            input.getVersion();
                    input.setContent(new Entry.Content(src));
                    return input;
                }
            }));
            remoteFeed.setEntries(transformedEntries);
        }
        // Sets the feed's xml:base so relative links in the output resolve against the requesting
        // server.
        remoteFeed.setXmlBaseAttribute(requestBaseUrl);
        for (Link link : remoteFeed.getLinks()) {
            // Only the next link is rewritten; other links keep the remote's hrefs.
            if (StringUtils.equals(link.getRel(), "next")) {
                String href = link.getHref();
                // Replacing the host and for the next page url
                int indexOfQueryParams = StringUtils.indexOf(href, "?");
                String title = remoteFeed.getTitle();
                if (StringUtils.isBlank(title)) {
                    title = StringUtils.substring(href, StringUtils.lastIndexOf(href, "/") + 1,
                            indexOfQueryParams);
                }
                // The result keeps the remote's query string; for base B and that href, it becomes
                // "BPackages?$skip=30".
                link.setHref(requestBaseUrl + title + StringUtils.substring(href, indexOfQueryParams));
            }
        }

        return remoteFeed;
    }

    /**
     * Single-entry counterpart of getRemoteFeed, with the same null results on request or parse
     * failure.
     */
    private Entry getRemotePackageEntry(HttpRepo httpRepo, String resourcePrefix, NuGetSearchParameters searchParameters,
                                        String requestBaseUrl) {
        try (CloseableHttpResponse response = getRemoteExecutedGetMethod(httpRepo, resourcePrefix, searchParameters);
             InputStream remoteResponseStream = (response != null) ? HttpUtils.getResponseBody(response) : null) {
            if (response != null) {
                // Read the returned response and transform it into a odata atom entry
                Entry remoteEntry;
                // The entry root element needs the "entry" alias, which the shared parser got in
                // the constructor and a fresh parser gets just below.
                if (ConstantValues.nuGetXStreamReusageForRemoteMetadataEnabled.getBoolean()) {
                    remoteEntry = (Entry) remoteEntryParser.fromXML(remoteResponseStream);
                } else {
                    XStream xStream = XStreamFactory.createMissingFieldTolerating(
                            new Class[]{Entry.class, Link.class, Properties.class});
                    xStream.alias("entry", Entry.class);
                    remoteEntry = (Entry) xStream.fromXML(remoteResponseStream);
                }
                return transformRemotePackageEntry(remoteEntry, requestBaseUrl);
            }
        } catch (Exception e) {
            log.error("Error occurred while parsing the response of a remote NuGet query on '{}' with the parameters '{}': {}",
                    httpRepo.getUrl(), searchParameters.toString(), e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Error occurred while parsing the response of a remote NuGet query on '{}' with the parameters '{}'. {}",
                        httpRepo.getUrl(), searchParameters.toString(), e);
            }
        }
        return null;
    }

    private Entry transformRemotePackageEntry(final Entry remoteEntry, final String requestBaseUrl) {
        // Turns on the XML attributes for the entry, since it is returned on its own and not
        // inside a feed.
        remoteEntry.setAddXmlAttributes(true);
        remoteEntry.setId(requestBaseUrl + "Packages(Id='" +
                remoteEntry.getActualId() + "',Version='" +
                remoteEntry.getVersion() + "')");
        String src = requestBaseUrl + "Download/" + remoteEntry.getActualId()
                + "/" + remoteEntry.getVersion();
        remoteEntry.setContent(new Entry.Content(src));
        return remoteEntry;
    }

    /**
     * Returns an open response only on status 200, and the caller must close it. On any other
     * status or on an exception, the response is closed here and null is returned.
     */
    CloseableHttpResponse getRemoteExecutedGetMethod(HttpRepo httpRepo, String resourcePrefix, NuGetSearchParameters searchParameters) {
        String remoteNuGetURL = getRemoteNuGetURL(httpRepo, resourcePrefix, searchParameters);
        CloseableHttpResponse response = null;
        try {
            response = executeRemoteNuGetCommand(httpRepo, remoteNuGetURL);
            // A null response from executeMethod would throw here and end up in the catch below,
            // which also returns null.
            if (200 == response.getStatusLine().getStatusCode()) {
                return response;
            }
            log.error("Unable to perform a remote NuGet query on '{}': {}", remoteNuGetURL, response.getStatusLine());
            IOUtils.closeQuietly(response);
        } catch (Exception e) {
            IOUtils.closeQuietly(response);
            log.error("Error occurred while performing a remote NuGet query on '{}': {}", remoteNuGetURL, e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Error occurred while performing a remote NuGet query on '" + remoteNuGetURL + "'.", e);
            }
        }
        return null;
    }

    /**
     * Executes through the repository, so that repository's HTTP settings apply to the request.
     */
    @Nonnull
    private CloseableHttpResponse executeRemoteNuGetCommand(HttpRepo httpRepo, String remoteUrl) throws IOException {
        log.debug("Executing remote NuGet query: {}", remoteUrl);
        HttpGet getMethod = new HttpGet(remoteUrl);
        return httpRepo.executeMethod(getMethod);
    }

    /**
     * Builds the remote query URL as repository URL, feed context path, resource prefix, "?", then
     * the search parameters, and encodes the query part.
     */
    private String getRemoteNuGetURL(HttpRepo httpRepo, String resourcePrefix, NuGetSearchParameters searchParameters) {
        String url = httpRepo.getUrl();
        // A trailing slash is added to the repository URL so the context path or resource can be
        // appended directly.
        StringBuilder urlBuilder = new StringBuilder(PathUtils.addTrailingSlash(url));
        HttpRepoDescriptor descriptor = (HttpRepoDescriptor) httpRepo.getDescriptor();
        NuGetConfiguration nuget = descriptor.getNuget();
        // A missing NuGet configuration is replaced by a default one, so the code below does not
        // need a null check on it.
        if (nuget == null) {
            nuget = new NuGetConfiguration();
        }
        // A leading slash is removed to avoid a double slash after the repository URL; for
        // example, "/api/v2" becomes "api/v2/".
        String contextPath = StringUtils.removeStart(nuget.getFeedContextPath(), "/");
        if (StringUtils.isNotBlank(contextPath)) {
            // make sure the context path ends with '/'
            contextPath = PathUtils.addTrailingSlash(contextPath);
        }
        // A blank context path is appended as is, leaving the resource prefix directly after the
        // repository URL.
        urlBuilder.append(contextPath).append(resourcePrefix).append("?");
        searchParameters.appendToUrl(urlBuilder);
        return HttpUtils.encodeQuery(urlBuilder.toString());
    }

    /**
     * Reads the nuspec out of a stored package. It returns null when the path does not exist or
     * the content cannot be read or parsed.
     */
    @Override
    @Nullable
    public NuSpecPackage getNuPkgSpec(RepoPath nuPkgRepoPath) {
        if (!repositoryService.exists(nuPkgRepoPath)) {
            return null;
        }
        // The stream is closed by try-with-resources whether the read succeeds or fails.
        try (InputStream in = repositoryService.getResourceStreamHandle(nuPkgRepoPath).getInputStream()) {
            return NuGetMetadataExtractor.readNuSpec(in);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Unable to read the NuSpec of '{}': {}", nuPkgRepoPath, e.getMessage());
            return null;
        }
    }
}
