package org.talleto.addon.yum.interceptor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.yum.YumAddon;
import org.talleto.addon.yum.expirable.YumIndexChecker;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Intercept requests to cached repodata metadata files and trigger recalculate on
 * aggregating virtual repos.
 */
public class YumVirtualInterceptor extends VirtualRepoInterceptorBase {
    private static final Logger log = LoggerFactory.getLogger(YumVirtualInterceptor.class);

    @Autowired
    private AddonsManager addonsManager;

    /**
     * Intercept cached resource retrieval and return true if the resource should be short-circuited from the remote
     * realRepo's cache.
     */
    @Override
    public boolean shouldReturnCachedResource(VirtualRepo repo, InternalRequestContext context, @Nullable RepoResource resource) {
        // Only Yum virtual repos and repodata metadata files are handled; everything else keeps
        // default behaviour.
        if (!shouldTakeAction(repo, context.getResourcePath())) {
            return false;
        }

        String resourcePath = context.getResourcePath();
        String repoKey = repo.getKey();
        log.trace("Handling cached resource interception for repo {} and path {}", repoKey, resourcePath);

        // A found or an expired cached resource is served as is, and any reindex runs
        // asynchronously so the request is not held up.
        if (cachedResourceExists(resource)) {
            log.debug("Cached resource in path {}/{} exists, returning it and scheduling conditional index calculation",
                    repoKey, resourcePath);
            requestReindexIfNeeded(repo, context, resource);
            // Returning true short-circuits resolution and serves the cached resource.
            return true;
        }

        log.debug("yum virtual repo {} cache for path {} stale or does not exist.", repoKey, resourcePath);
        return false;
    }

    /**
     * Intercept resource data file retrieval for repository browser.
     */
    @Override
    public RepoResource interceptGetInfo(VirtualRepo repo, InternalRequestContext context, RepoPath repoPath, List<RealRepo> repositories) {
        // Returning null leaves resolution to the default path, as every no-action branch here
        // does.
        if (!shouldTakeAction(repo, repoPath.getPath())) {
            return null;
        }

        String repoKey = repo.getKey();
        String path = repoPath.getPath();
        log.trace("Handling getInfo interception for repo {} and path {}", repoKey, path);

        // If only a single (or less) repo is aggregated, then we don't need to do anything! metadata will be valid by itself.
        if (getActualRepoCount(repositories) < 2) {
            log.debug("Repo {} aggregates one or less repositories, yum virtual metadata " +
                    "calculation will not trigger.", repoKey);
            return null;
        }

        // If cached resource exists and is valid, there's nothing to do either
        RepoResource cachedResource = retrieveResourceFromCache(repo, context);
        // A cache read error is treated as a miss, so it leads to the synchronous calculation
        // below.
        if (cachedResource != null) {
            log.debug("Found valid cached resource in virtual repo {} for path {} - returning it.", repoKey, path);
            return cachedResource;
        }

        // If we're here then we need to trigger virtual calculation synchronously
        log.info("Triggering synchronous virtual yum index calculation for path {} in repo {}", path, repoKey);
        YumAddon yumAddon = addonsManager.addonByType(YumAddon.class);
        // This runs synchronously, so the virtual cache should hold fresh repodata before the
        // re-read below.
        yumAddon.calculateVirtualYumMetadata(repoPath, context);

        // Now we attempt to retrieve the calculated repodata from the virtual cache
        RepoResource recalculatedResource = null;
        try {
            // Read from the virtual cache again now that the calculation has run.
            recalculatedResource = repo.getInfoFromVirtualCache(context);
        }
        catch (Exception e) {// not in cache
            log.error("Error retrieving path {} from virtual cache for repo {} after yum virtual index calculation: {}",
                    repoPath.getPath(), repo.getKey(), e.getMessage());
            log.debug("Error retrieving path " + repoPath.toPath() + " from cache:", e);
        }
        // A resource that is present but not found is reported as null.
        return recalculatedResource != null && recalculatedResource.isFound() ? recalculatedResource : null;
    }

    /**
     * Retrieve resource from virtual cache. If error, we portray it as a miss in the cache in order to initiate
     * indexing immediately. The lookup uses the context, not a repoPath.
     */
    private RepoResource retrieveResourceFromCache(VirtualRepo repo, InternalRequestContext context) {
        try {
            RepoResource cachedResource = repo.getInfoFromVirtualCache(context);
            // An expired entry is treated as a miss here.
            if (!cachedResourceExists(cachedResource) || cachedResource.isExpired()) {
                return null;
            }

            return cachedResource;
        }
        catch (Exception e) {// not in cache
            log.trace("", e);
            String resourcePath = context.getResourcePath();
            log.trace("Attempt to locate resource {} in cache failed, executing calculation of virtual yum metadata on path {}", resourcePath, repo.getKey() + "/" + resourcePath);
            return null;
        }
    }

    private boolean cachedResourceExists(@Nullable RepoResource resource) {
        // Expired resources count as existing, so stale metadata is still served while a reindex
        // is requested.
        return resource != null && (resource.isFound() || resource.isExpired());
    }

    /**
     * Figure out whether index recalculation is needed for this repository path. We shouldn't wait for the request to
     * be over before re-calculating yum metadata since the aggregated index files could end up being very large.
     */
    private void requestReindexIfNeeded(VirtualRepo repo, RequestContext context, @Nonnull RepoResource resource) {
        RepoPath resourcePath = resource.getRepoPath();
        long cacheAge = resource.getCacheAge();
        // Remaining freshness: a 60000 ms timeout with a cache age of 45000 ms leaves 15000 ms.
        long validFor = repo.getVirtualCacheTimeoutMillis() - cacheAge;
        // A cache age of -1 is treated as expired, just like a non-positive remaining time.
        if (cacheAge == -1 || validFor < 1) {
            if (log.isDebugEnabled()) {
                log.debug("Cached yum virtual metadata {} has expired - requesting reindex on path",
                        resourcePath.toPath());
            }
            YumAddon yumAddon = addonsManager.addonByType(YumAddon.class);
            // Asynchronous, so the current request returns the cached copy right away.
            yumAddon.calculateVirtualYumMetadataAsync(resourcePath, context);
        } else if (log.isDebugEnabled()) {
            log.debug("Cached yum virtual metadata {} still fresh for the next {} milliseconds " +
                    "- no need for index calculation.", resourcePath.toPath(), validFor);
        }
    }

    private long getActualRepoCount(List<RealRepo> repositories) {
        // Cache repos do not count as aggregated repositories.
        return repositories.stream().filter(repo -> !repo.isCache()).count();
    }

    /**
     * Package-private static so it can be called without an instance.
     */
    static boolean shouldTakeAction(VirtualRepo repo, String path) {
        return RepoType.YUM.equals(repo.getDescriptor().getType()) &&
                YumIndexChecker.isRepoDataPath(path) && isMetadataFile(path);
    }

    private static boolean isMetadataFile(String path) {
        // Substring matches, so compressed names such as "primary.xml.gz" also qualify.
        return path.contains("primary.xml") || path.contains("filelists.xml") || path.contains("other.xml") ||
                path.contains("modules.yaml") || path.contains("repomd.xml");
    }
}
