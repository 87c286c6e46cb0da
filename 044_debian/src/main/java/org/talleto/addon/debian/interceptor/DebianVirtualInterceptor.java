/*
 * Routes Debian virtual-repository requests for index metadata (Packages files and
 * distribution-level Release files), .deb files and by-hash paths through the virtual cache, and
 * asks the Debian addon to recalculate virtual metadata when an index is missing or expired.
 * shouldReturnCachedResource serves cached entries that are found or expired and requests a
 * reindex (last argument true) for expired metadata. interceptGetInfo recalculates missing
 * metadata with last argument false, then re-reads the cache. onBeforeReturn hides InRelease, and
 * Release.gpg when no private key is set. Every entry point shares the same static path
 * predicates.
 */
package org.talleto.addon.debian.interceptor;

import java.nio.file.InvalidPathException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.debian.DebianUtils;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.UnfoundRepoResource;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DebianVirtualInterceptor extends VirtualRepoInterceptorBase {
    private static final Logger log = LoggerFactory.getLogger(DebianVirtualInterceptor.class);

    /**
     * Used only to look up the DebianAddon each time a metadata calculation is requested.
     */
    private AddonsManager addonsManager;

    @Autowired
    public DebianVirtualInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    /**
     * Decides whether a cached Debian resource of the virtual repo should be returned.
     * For metadata requests, an index calculation is requested when the cached copy has expired.
     * @return true if a cached resource exists (found or expired) for a relevant Debian path
     */
    @Override
    public boolean shouldReturnCachedResource(VirtualRepo repo, InternalRequestContext context, @Nullable RepoResource cachedResource) {
        // Non-Debian repos, and paths that are not metadata, .deb or by-hash, get false so the
        // caller falls back to its normal handling.
        if (!shouldTakeAction(repo, context.getResourcePath())) {
            return false;
        }
        String resourcePath = context.getResourcePath();
        String repoKey = repo.getKey();
        log.trace("Handling cached resource interception for repo {} and path {}", repoKey, resourcePath);
        // Expired entries count as existing, so stale metadata is still served while a reindex is
        // requested; only null, or neither found nor expired, is rejected.
        if (!cachedResourceExists(cachedResource)) {
            log.debug("Debian virtual repo {} cache for path {} stale or does not exist.", repoKey, resourcePath);
            return false;
        }
        log.debug("Cached resource in path {}/{} exists, returning it and scheduling conditional index calculation", repoKey, resourcePath);
        // Only metadata can trigger a reindex; .deb and by-hash hits are returned as they are.
        // cachedResource is known to be non-null here because of the check above.
        if (isMetadataRequest(context.getResourcePath())) {
            requestReindexIfNeeded(repo, cachedResource);
        }
        return true;
    }


    /**
     * Gets a request to get info.
     * On case of debian package we should do:
     * 1) Return the virtual cache version if one exists
     * 2) Otherwise, for metadata requests, trigger a synchronous debian virtual index calculation
     *    and return the newly cached resource if found
     * 3) Return null otherwise, to allow the virtual resource aggregation to kick in.
     */
    @Override
    public RepoResource interceptGetInfo(VirtualRepo repo, InternalRequestContext context, RepoPath repoPath, List<RealRepo> repositories) {
        // Null tells the caller to go on with normal virtual resource aggregation.
        if (!shouldTakeAction(repo, repoPath.getPath())) {
            return null;
        }
        String repoKey = repo.getKey();
        String path = repoPath.getPath();
        log.trace("Handling getInfo interception for repo {} and path {}", repoKey, path);
        // Exceptions from the cache lookup are swallowed there and turned into null, so a failing
        // lookup leads into the calculation path below.
        RepoResource cachedResource = retrieveResourceFromVirtualCache(repo, context);
        if (cachedResource != null) {
            log.debug("Found valid cached resource in virtual repo {} for path {} - returning it.", repoKey, path);
            return cachedResource;
        }
        // A cache miss for a .deb or by-hash path skips calculation and ends in null.
        if (isMetadataRequest(repoPath.getPath())) {
            log.info("Triggering synchronous virtual debian index calculation for path {} in repo {}", path , repoKey);
            try {
                // A Release request yields an empty component. For example, dists/xenial/Release
                // gives component "", while a Packages path under a component gives that
                // component.
                String component = getComponentFromPackagesOrReleaseRequest(repoPath);
                String distribution = DebianUtils.getDistributionName(repoPath);
                addonsManager.addonByType(DebianAddon.class)
                        .calculateVirtualMetadataAfterInternalEvent(repoKey, distribution, component, false);
            } catch (InvalidPathException e) {
                // The failure is only logged. The cache is still re-read below, so a previously
                // cached resource can still be returned.
                log.error("Couldn't extract component/distribution from repo path:{}, Skipping recalculate virtual repo metadata", repoPath);
            }

            // This reads the cache directly rather than through retrieveResourceFromVirtualCache,
            // so exceptions are logged instead of swallowed silently.
            try {
                // retrieve the resource again, now the newly calculated index exists and should be returned from cache
                cachedResource = repo.getInfoFromVirtualCache(context);
            } catch (Exception e) {
                log.error("Error retrieving path {} from virtual cache for repo {} after debian virtual index calculation: {}",
                        repoPath.getPath(), repo.getKey(),e.getMessage());
                    log.debug("Error retrieving path " + repoPath.toPath() + " from cache:", e);
            }
        }
        // Unlike the first lookup, an expired-but-not-found entry is not accepted here; only a
        // found resource is returned, otherwise null.
        return cachedResource !=null && cachedResource.isFound()? cachedResource : null;
    }

    private String getComponentFromPackagesOrReleaseRequest(RepoPath packagesFileRepoPath) {
        // contains() matches compressed variants too, such as Packages.gz or Packages.bz2. Any
        // other name, such as Release, gets an empty component.
        if (packagesFileRepoPath.getName().contains("Packages")){
            return DebianUtils.getComponentFromPackagesRepoPath(packagesFileRepoPath);
        }
        return "";
    }

    /**
     * Returns the cached resource when it is found or expired, and null when it is missing,
     * neither found nor expired, or when the lookup throws.
     */
    private RepoResource retrieveResourceFromVirtualCache(VirtualRepo repo, InternalRequestContext context) {
        try {
            RepoResource cachedResource = repo.getInfoFromVirtualCache(context);
            if (!cachedResourceExists(cachedResource)) {
                return null;
            }
            return cachedResource;
        } catch (Exception e) {
            String resourcePath = context.getResourcePath();
            log.trace("Attempt to locate resource {} in cache failed, executing calculation of virtual debian metadata on path {}", resourcePath, repo.getKey() + "/" + resourcePath);
            return null;
        }
    }

    /**
     * An interceptor method to allow intercepting a resource on its way out to the client.
     * InRelease requests, and Release.gpg requests when no private key is configured,
     * are returned as not found.
     *
     * @param virtualRepo The virtual repository instance requested
     * @param context     internal request context
     * @param resource    The internal resource descriptor to be returned
     * @return The modified or intercepted resource
     */
    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        // Other repo types pass through unchanged.
        if (RepoType.Debian.equals(virtualRepo.getDescriptor().getType())) {
            String path = resource.getRepoPath().getPath();
            if (isInReleaseRequest(path) || isReleaseGpgRequestWithNoPrivateKey(path)) {
                // The original resource is discarded and replaced by a not-found resource whose
                // message is the file name followed by " Not exist".
                return new UnfoundRepoResource(resource.getRepoPath(), resource.getRepoPath().getName() + " Not exist");
            }
        }
        return resource;
    }

    private static boolean isReleaseGpgRequestWithNoPrivateKey(String path) {
        String lastPathElement = PathUtils.getLastPathElement(path);
        // The private key is checked each time this is called, not once at construction.
        return lastPathElement.equalsIgnoreCase("Release.gpg") && (DpkgUtils.getPrivateKey() == null);
    }

    private boolean shouldTakeAction(VirtualRepo repo, String path) {
        return RepoType.Debian.equals(repo.getDescriptor().getType()) &&
                (isMetadataRequest(path) || isDebFile(path) || isByHash(path));
    }

    private boolean isByHash(String path) {
        // Matches "by-hash" anywhere in the path, whereas isMetadataRequest excludes only paths
        // containing "dists/by-hash".
        return path.contains("by-hash");
    }

    private static boolean isDebFile(String path) {
        return path.endsWith(".deb");
    }

    /**
     * Checks run in order. A null path, InRelease, a keyless Release.gpg or a "dists/by-hash" path
     * returns false. Then a last element containing Packages, or a Release at depth three, returns
     * true. For example, dists/xenial/main/binary-amd64/Packages.gz is true, dists/xenial/Release
     * is true, and dists/xenial/main/Release (four elements) is false.
     */
    static boolean isMetadataRequest(String path) {
        if (path == null) {
            return false;
        }
        if (isInReleaseRequest(path) || isReleaseGpgRequestWithNoPrivateKey(path)) {
            return false;
        }
        if (path.contains("dists/by-hash")) {
            return false;
        }
        String lastPathElement = PathUtils.getLastPathElement(path);
        return lastPathElement.contains("Packages") || isReleaseFileInProperLevel(path);
    }

    private static boolean isReleaseFileInProperLevel(String path) {
            String[] pathElements = PathUtils.getPathElements(path);
            // Requires exactly three path elements with the third equal to Release, ignoring case,
            // so only distribution-level Release files qualify.
            return pathElements.length == 3 && pathElements[2].equalsIgnoreCase("Release");
     }

    private static boolean isInReleaseRequest(String path) {
        String lastPathElement = PathUtils.getLastPathElement(path);
        return lastPathElement.equalsIgnoreCase("InRelease");
    }

    private boolean cachedResourceExists(@Nullable RepoResource resource) {
        // Null-safe. Expired resources count as existing even when isFound is false.
        return resource != null && (resource.isFound() || resource.isExpired());
    }

    private void requestReindexIfNeeded(VirtualRepo repo, @Nonnull RepoResource resource) {
        // Fresh metadata is left alone, so a reindex is requested only after expiry.
        if (repo.isCachedResourceExpired(resource)) {
            if (log.isDebugEnabled()) {
                log.debug("Cached debian virtual metadata {} has expired - requesting reindex on path", resource.getRepoPath().toPath());
            }
            try {
                // The repo key is taken from the resource's own path rather than from
                // repo.getKey(), and the last argument is true, unlike the false passed by
                // interceptGetInfo.
                String repoKey = resource.getRepoPath().getRepoKey();
                String component = getComponentFromPackagesOrReleaseRequest(resource.getRepoPath());
                String distribution = DebianUtils.getDistributionName(resource.getRepoPath());
                addonsManager.addonByType(DebianAddon.class)
                        .calculateVirtualMetadataAfterInternalEvent(repoKey, distribution, component, true);
            } catch (InvalidPathException e) {
                log.error("Couldn't extract component/distribution from repo path:{}, Skipping recalculate virtual repo metadata", resource.getRepoPath());
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Cached debian virtual metadata {} still fresh - no need for index calculation.", resource.getRepoPath().toPath());
        }
    }
}
