/*
 * Intercepts metadata requests for PACKAGES index files on CRAN virtual repositories and serves
 * them from the virtual cache, computing the merged index on demand. interceptGetInfo maps the
 * request to a cache path through the CRAN addon and rejects compressed and other non-plain
 * formats. It then returns a cached copy that is found and not expired, or else runs the virtual
 * metadata calculation synchronously and reads the cache again. shouldReturnCachedResource lets
 * the virtual repo keep a cached index copy that is found or merely expired, and onBeforeReturn
 * leaves resources untouched.
 */
package org.talleto.addon.cran.repo.interceptor;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.cran.CranAddon;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.UnfoundRepoResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CranVirtualInterceptor implements VirtualRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(CranVirtualInterceptor.class);
    private AddonsManager addonsManager;

    @Override
    public boolean shouldReturnCachedResource(VirtualRepo virtualRepo, InternalRequestContext requestContext,
          RepoResource retrievedResource) {
        return indexPackagesRequest(virtualRepo, requestContext.getResourcePath()) && cachedResourceExists(
              retrievedResource);
    }

    @Override
    public RepoResource interceptGetInfo(VirtualRepo virtualRepo, InternalRequestContext context, RepoPath repoPath,
          List<RealRepo> repositories) {

        // Any request that is not a PACKAGES-style file on a CRAN virtual repo gets null here,
        // before the cache is consulted.
        if (!indexPackagesRequest(virtualRepo, repoPath.getPath())) {
            return null;
        }

        String repoKey = virtualRepo.getKey();
        String path = repoPath.getPath();
        RepoPath packagesCachePath = addonsManager
              .addonByType(CranAddon.class)
              .getPackagesCachePath(repoKey, repoPath);

        // The context targets the cache path rather than the requested path and disables
        // redirects, so both cache reads below look up the computed index location.
        DownloadRequestContext customContext = getCustomDownloadContext(packagesCachePath);
        // Format support is judged on the cache path: if it ends in PACKAGES.gz, PACKAGES.rds or
        // PACKAGES.in, the caller gets an unfound resource instead of a calculation.
        RepoResource unfoundResource = assertSupportedPackagesFormat(packagesCachePath);
        if (unfoundResource != null) {
            return unfoundResource;
        }

        log.trace("Handling getInfo interception for repo {} and path {}", repoKey, path);

        RepoResource cachedResource = retrieveResourceFromCache(virtualRepo, customContext);
        if (cachedResource != null) {
            log.debug("Found valid cached resource in virtual repo {} for path {} - returning it.", repoKey, path);
            return cachedResource;
        }

        log.info("Triggering synchronous virtual CRAN index calculation for path {} in repo {}", path, repoKey);
        // The calculation runs on the caller's thread, so this request waits for it to finish
        // before the second cache read.
        addonsManager.addonByType(CranAddon.class).calculateVirtualCranMetadata(packagesCachePath);
        try {
            cachedResource = virtualRepo.getInfoFromVirtualCache(customContext);
        } catch (Exception e) {
            log.error(
                  "Error retrieving path {} from virtual cache for repo {} after CRAN virtual index calculation: {}",
                  repoPath.getPath(), virtualRepo.getKey(), e.getMessage());
            log.debug("Error retrieving path " + repoPath.toPath() + " from cache:", e);
        }

        // Only a found resource is returned, and an expired or missing one after calculation
        // yields null.
        return cachedResource != null && cachedResource.isFound() ? cachedResource : null;
    }

    private boolean indexPackagesRequest(VirtualRepo virtualRepo, String path) {
        return virtualRepo != null && RepoType.CRAN.equals(virtualRepo.getDescriptor().getType()) &&
              isPackagesFileFormat(path);
    }

    private boolean isPackagesFileFormat(String path) {
        // Accepts PACKAGES and its .gz, .rds and .in variants by suffix, so
        // src/contrib/PACKAGES.gz passes here even though assertSupportedPackagesFormat may refuse
        // it later.
        return path != null
              && (path.endsWith("PACKAGES") || path.endsWith("PACKAGES.gz") || path.endsWith("PACKAGES.rds") || path
              .endsWith("PACKAGES.in"));
    }

    private DownloadRequestContext getCustomDownloadContext(RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.
              createInternalRequestDisableRedirect(repoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    private RepoResource assertSupportedPackagesFormat(RepoPath path) {
        String pathToCheck = path.getPath();
        if (pathToCheck.endsWith("PACKAGES.gz") || pathToCheck.endsWith("PACKAGES.rds")
              || pathToCheck.endsWith("PACKAGES.in")) {
            log.debug("Packages file format {} is not supported", path);
            return new UnfoundRepoResource(path, "Packages file format is not supported.");
        }
        return null;
    }

    private RepoResource retrieveResourceFromCache(VirtualRepo repo, InternalRequestContext context) {
        try {
            RepoResource cachedResource = repo.getInfoFromVirtualCache(context);
            // A hit needs both conditions: found or expired according to cachedResourceExists, and
            // not expired by the repo's own check. Any failure while reading is logged at trace
            // level and treated as a miss.
            if (cachedResourceExists(cachedResource) && !repo.isCachedResourceExpired(cachedResource)) {
                return cachedResource;
            }
        } catch (Exception e) {
            String resourcePath = context.getResourcePath();
            log.trace(
                  "Attempt to locate resource {} in cache failed, executing calculation of virtual PACKAGES metadata on "
                        + "path {}",
                  resourcePath, repo.getKey() + "/" + resourcePath);
        }
        return null;
    }

    private boolean cachedResourceExists(@Nullable RepoResource resource) {
        // An expired resource still counts as existing, so shouldReturnCachedResource can keep a
        // stale index while retrieveResourceFromCache rejects it.
        return resource != null && (resource.isFound() || resource.isExpired());
    }

    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        return resource;
    }

    /**
     * Setter injection, and interceptGetInfo dereferences this field, so it must be set before any
     * request arrives.
     */
    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

}
