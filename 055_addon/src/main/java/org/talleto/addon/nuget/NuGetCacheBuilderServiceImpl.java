/*
 * Builds the in-memory NuGet package cache for one repository and stores it in a caller-supplied
 * map keyed by repo key. buildCache takes a per-repo lock from the HA conflicts guard, using the
 * category set in init, and skips repos the map already holds. Otherwise it queries every item in
 * the repo that has a nuget.id property and merges the result rows by item id. It turns each
 * merged result into feed Properties and inserts them into a reverse-ordered skip-list set.
 * Entries the comparator treats as equal are merged into one entry that accumulates repo paths.
 */
package org.talleto.addon.nuget;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.nuget.search.NuPkgSearchResult;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoWithStatisticsItemRow;
import org.talleto.common.ConstantValues;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.storage.common.ConflictGuard;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NuGetCacheBuilderServiceImpl implements NuGetCacheBuilderService {

    private AddonsManager addonsManager;
    private InternalRepositoryService repositoryService;
    private AqlService aqlService;
    /**
     * Set in init from the server id; every repo lock is taken under this category, so it is null
     * until the post-construct step has run.
     */
    String categoryName;
    private static final Logger log = LoggerFactory.getLogger(NuGetCacheBuilderServiceImpl.class);

    @Autowired
    public NuGetCacheBuilderServiceImpl(AddonsManager addonsManager, InternalRepositoryService repositoryService, AqlService aqlService) {
        this.addonsManager = addonsManager;
        this.repositoryService = repositoryService;
        this.aqlService = aqlService;
    }

    @PostConstruct
    public void init() {
        categoryName = "local-" + ContextHelper.get().getServerId() + "-NuGetCacheBuilder";
    }

    @Override
    public void build(Map<String, NavigableSet<NuGetPkgV2CacheEntry>> cache, String repoKey) {
        // Blocking variant: waits up to 7 minutes for another builder of the same repo to finish,
        // then usually finds the map already filled and returns.
        buildCache(cache, true, repoKey);
    }

    @Override
    public void buildAsync(Map<String, NavigableSet<NuGetPkgV2CacheEntry>> cache, String repoKey) {
        // Non-blocking variant: if the repo lock is held, it returns at once without building, so
        // the map may still lack this repo key afterwards.
        buildCache(cache, false, repoKey);
    }

    private  void buildCache(Map<String, NavigableSet<NuGetPkgV2CacheEntry>> cache, boolean shouldBlock, String repoKey) {
        ConflictsGuard<Object> conflictsGuard = addonsManager.addonByType(HaCommonAddon.class).getConflictsGuard(categoryName);
        LocalRepo localOrCacheRepo = repositoryService.localOrCachedRepositoryByKey(repoKey);
        // The lock is per repo key within the category, so builds of different repos never wait on
        // each other.
        ConflictGuard lock = conflictsGuard.getLock(repoKey);
        boolean lockAcquired = false;
        try {
            // A zero timeout makes tryToLock a single attempt. If the wait is interrupted,
            // lockAcquired stays false and nothing is built.
            lockAcquired = shouldBlock ? lock.tryToLock(7, TimeUnit.MINUTES) : lock.tryToLock(0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("Failed to acquire lock for repo: '{}. {}'", repoKey, e.getMessage());
        }
        // On timeout or interruption nothing is built or stored, and no lock is released.
        if (lockAcquired) {
            log.debug("Acquired lock for repo:{}", repoKey);
            try {
                // Checked again under the lock because another holder may have built the cache
                // while this caller waited; returning here still runs the finally block and
                // unlocks.
                if (cache.containsKey(repoKey)) {
                    return;
                }
                log.debug("Building cache for repo: {}", repoKey);
                NavigableSet<NuGetPkgV2CacheEntry> repoCache =  buildCacheIfNecessary(repoKey, localOrCacheRepo);
                log.debug("Done Building cache for repo: {}", repoKey);
                // Stored only after the whole set is built. If building throws, no entry is put,
                // and the finally block still frees the lock.
                cache.put(repoKey, repoCache);
            } finally {
                lock.unlock();
                log.debug("Released lock for repo:{}", repoKey);
            }
        }
    }

    private NavigableSet<NuGetPkgV2CacheEntry> buildCacheIfNecessary(String repoKey, LocalRepo localOrCacheRepo) {
        // A cache (remote) repo with in-memory remote caches disabled gets an empty set with the
        // normal ordering instead of a query. Because that empty set is still put into the map,
        // later calls see the key and do not query.
        if (!ConstantValues.inMemoryNuGetRemoteCaches.getBoolean() && localOrCacheRepo.isCache()) {
            log.debug("Remote repo {} left empty cache!", repoKey);
            return new ConcurrentSkipListSet<>(NuGetPkgV2CacheEntry.PACKAGE_ENTITY_COMPARATOR.reversed());
        }
        return buildCacheForRepo(repoKey);
    }

    private NavigableSet<NuGetPkgV2CacheEntry> buildCacheForRepo(String repoKey) {
        log.info("Populating NuGet package cache for repo {}", repoKey);
        // Each returned row carries one property key/value plus download statistics. An item can
        // therefore appear in several rows, which populateRowsToSearchResult merges by item id.
        AqlApiItem aqlQuery = AqlApiItem.create().distinct(false).filter(AqlBase.and(
                AqlApiItem.repo().equal(repoKey),
                AqlApiItem.property().key().equal("nuget.id")))
                .include(AqlApiItem.statistic().downloads(), AqlApiItem.property().key(), AqlApiItem.property().value());

        Collection<NuPkgSearchResult> searchResults = populateRowsToSearchResult(aqlQuery, repoKey);
        NavigableSet<NuGetPkgV2CacheEntry> repoCache = transformToNuGetCacheEntry(searchResults);
        log.debug("Finished converting NuGet packages to cache entries for repo {}, number of elements: {}", repoKey, repoCache.size());
        return repoCache;
    }

    @Override
    public NavigableSet<NuGetPkgV2CacheEntry> transformToNuGetCacheEntry(Collection<NuPkgSearchResult> nuPkgSearchResult) {
        // Create new repo cache and add all packages
        ConcurrentSkipListSet<NuGetPkgV2CacheEntry> repoCache = new ConcurrentSkipListSet<>(NuGetPkgV2CacheEntry.PACKAGE_ENTITY_COMPARATOR.reversed());
        // Results that fail validation yield null Properties and are skipped by addEntryToCache.
        nuPkgSearchResult.forEach(searchResult -> addEntryToCache(repoCache, searchResult));
        return repoCache;
    }

    void addEntryToCache(ConcurrentSkipListSet<NuGetPkgV2CacheEntry> repoCache, NuPkgSearchResult searchResult) {
        Properties nuGetPackageProperties = getNuPkgEntryProperties(searchResult);
        if (nuGetPackageProperties == null) {
            return;
        }
        Set<RepoPath> repoPathSet = new HashSet<>();
        repoPathSet.add(searchResult.getRepoPath());

        NuGetPkgV2CacheEntry cacheEntry = new NuGetPkgV2CacheEntry(repoPathSet, nuGetPackageProperties);
        // Add element to cache. If it already exists, add the path (search result) to cached existing result
        boolean added = repoCache.add(cacheEntry);
        if (!added) {
            NuGetPkgV2CacheEntry ceiling = repoCache.ceiling(cacheEntry);
            if (ceiling != null) {
                ceiling.addRepoPath(repoPathSet);
                ceiling.setProperties(nuGetPackageProperties);
            }
        }
    }

    @Override
    public Collection<NuPkgSearchResult> populateRowsToSearchResult(AqlApiItem aqlQuery, String repoKey) {
        // Groups rows by item id. On any failure the error is logged and rethrown, so a partial or
        // empty result is never returned.
        long queryStart = System.currentTimeMillis();
        // Keyed by item id so the several property rows of one item collapse into a single search
        // result.
        Map<Long, NuPkgSearchResult> nodeIdToNuGetSearchResults = new HashMap<>();
        // try-with-resources closes the lazy result even when a row fails to map.
        try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(aqlQuery)) {
            FileInfoWithStatisticsItemRow row;
            AqlLazyObjectResultStreamer<FileInfoWithStatisticsItemRow> streamer = new AqlLazyObjectResultStreamer<>(result, FileInfoWithStatisticsItemRow.class);
            // getRow returns null once the stream is exhausted.
            while ((row = streamer.getRow()) != null) {
                accumulateRowToCollection(row, nodeIdToNuGetSearchResults);
            }
        } catch (Exception e) {
            log.error("Failed to map AQL results to NuGetSearchResult: " + e.getMessage(), e);
            log.debug("Query was: {}", aqlQuery.toNative(2));
            // Rethrown unchecked with the repo key, so buildCache stores nothing for this repo.
            throw new RuntimeException("Failed to map AQL results to NuGetSearchResult for repo " + repoKey, e);
        }
        long queryEnd = System.currentTimeMillis();
        log.debug("Aql query with reducing properties took: {} ms, Number of elements:{}, Repo:{}", (queryEnd - queryStart), nodeIdToNuGetSearchResults.values().size(), repoKey);
        // Returns the map's values view; its iteration order follows the HashMap, not the query.
        return nodeIdToNuGetSearchResults.values();
    }

    void accumulateRowToCollection(FileInfoWithStatisticsItemRow row, Map<Long, NuPkgSearchResult> nodeIdToNuGetSearchResults) {
        long currentPackageId = row.getItemId();
        // Only the first row seen for an item builds the result, from that row's file info and
        // download count; later rows for the item only add properties.
        NuPkgSearchResult nuPkgSearchResult = nodeIdToNuGetSearchResults.computeIfAbsent(currentPackageId, key -> initializeNewSearchResult(row));
        String propKey = row.getPropKey();
        // A row without a property key adds nothing beyond creating the result.
        if (propKey != null) {
            String propVal = row.getPropVal();
            nuPkgSearchResult.getProps().put(propKey, propVal);
            // The guard avoids building the path string when trace logging is off.
            if (log.isTraceEnabled()) {
                log.trace("Added property {} : {} to nuget result for cache population of path {}",
                        propKey, propVal, nuPkgSearchResult.getRepoPath().toPath());
            }
        }
    }

    @Nonnull
    private NuPkgSearchResult initializeNewSearchResult(final FileInfoWithStatisticsItemRow row
    ) {
        NuPkgSearchResult currentSearchResult;
        currentSearchResult = new NuPkgSearchResult();
        currentSearchResult.setFileInfo(row.toFileInfo());
        // The repo path is copied from the file info, so a null file info here fails with an
        // exception before validation can see it.
        currentSearchResult.setRepoPath(currentSearchResult.getFileInfo().getRepoPath());
        currentSearchResult.setProps(new PropertiesImpl());
        currentSearchResult.setDownloadCount(row.getStatDownloaded());
        return currentSearchResult;
    }

    @Override
    public Properties getNuPkgEntryProperties(NuPkgSearchResult searchResult) {
        Properties nuGetPackageProperties = new Properties();

        // A result missing its repo path, file info, id or version gives null, which the caller
        // treats as "skip this package".
        if (!isValidNuGetSearchResult(searchResult)) {
            log.warn("NuGet package: {} is invalid, Try recalculate index for the repo",
                    (searchResult.getRepoPath() != null) ? searchResult.getRepoPath().getId() : "<No Path>");
            printValidationErrorMsg(searchResult);
            return null;
        }

        nuGetPackageProperties.setId(searchResult.getId());
        nuGetPackageProperties.setVersion(searchResult.getVersion());
        nuGetPackageProperties.setTitle(searchResult.getProperty(NuGetProperties.Title));
        nuGetPackageProperties.setAuthors(searchResult.getProperty(NuGetProperties.Authors));
        nuGetPackageProperties.setSummary(searchResult.getProperty(NuGetProperties.Summary));
        nuGetPackageProperties.setDescription(searchResult.getProperty(NuGetProperties.Description));
        nuGetPackageProperties.setCopyright(searchResult.getProperty(NuGetProperties.Copyright));
        // The algorithm is always reported as SHA512, even when no digest is present and the hash
        // stays unset.
        nuGetPackageProperties.setPackageHashAlgorithm("SHA512");
        if (searchResult.getDigest() != null) {
            nuGetPackageProperties.setPackageHash(searchResult.getDigest());
        } else {
            log.warn("Digest property is missing from Nuget package:{}", searchResult.getRepoPath());
        }
        nuGetPackageProperties.setRequireLicenseAcceptance(searchResult.getBooleanProperty(NuGetProperties.RequireLicenseAcceptance));
        nuGetPackageProperties.setReleaseNotes(searchResult.getProperty(NuGetProperties.ReleaseNotes));
        nuGetPackageProperties.setVersionDownloadCount(searchResult.getDownloadCount());
        // The same per-item download count fills both the version and the total download counts.
        nuGetPackageProperties.setDownloadCount(searchResult.getDownloadCount());
        nuGetPackageProperties.setPackageSize(searchResult.getFileInfo().getSize());
        nuGetPackageProperties.setCreatedTime(searchResult.getFileInfo().getCreated());
        nuGetPackageProperties.setLastUpdatedTime(searchResult.getFileInfo().getLastUpdated());
        // Published time reuses the created time.
        nuGetPackageProperties.setPublishedTime(searchResult.getFileInfo().getCreated());
        nuGetPackageProperties.setProjectUrl(searchResult.getProperty(NuGetProperties.ProjectUrl));
        nuGetPackageProperties.setLicenseUrl(searchResult.getProperty(NuGetProperties.LicenseUrl));
        nuGetPackageProperties.setIconUrl(searchResult.getProperty(NuGetProperties.IconUrl));
        nuGetPackageProperties.setTags(searchResult.getProperty(NuGetProperties.Tags));
        nuGetPackageProperties.setDependencies(getDependenciesFromProperties(searchResult));
        return nuGetPackageProperties;
    }

    /**
     * Joins all Dependency values with '|'; for example, {"A","B"} gives "A|B" in set iteration
     * order, and no dependencies give an empty string.
     */
    private String getDependenciesFromProperties(NuPkgSearchResult searchResult) {
        StringBuilder dependenciesBuilder = new StringBuilder();
        Set<String> dependencies = searchResult.getProperties(NuGetProperties.Dependency);
        if (dependencies != null && !dependencies.isEmpty()) {
            for (String dependency: dependencies) {
                if (dependenciesBuilder.length() != 0) { // not the first dependency
                    dependenciesBuilder.append('|');
                }
                dependenciesBuilder.append(dependency);
            }
        }
        return dependenciesBuilder.toString();
    }

    private boolean isValidNuGetSearchResult(NuPkgSearchResult searchResult) {
        return searchResult.getRepoPath() != null &&
                searchResult.getFileInfo() != null &&
                StringUtils.isNotBlank(searchResult.getId()) &&
                StringUtils.isNotBlank(searchResult.getVersion());
    }

    /**
     * Logs each failed check at debug level. It stops early on a null path because the remaining
     * messages need it.
     */
    private void printValidationErrorMsg(NuPkgSearchResult searchResult) {
        RepoPath path = searchResult.getRepoPath();
        if (path == null) {
            log.debug("Artifact path is null");
            return;
        }
        String fullPath = path.toPath();
        if (searchResult.getFileInfo() == null) {
            log.debug("FileInfo for path {} is null", fullPath);
        }
        if (StringUtils.isBlank(searchResult.getId())) {
            log.debug("nuget.id property is empty for path {}", fullPath);
        }
        if (StringUtils.isBlank(searchResult.getVersion())) {
            log.debug("nuget.version property is empty for path {}", fullPath);
        }
    }

}
