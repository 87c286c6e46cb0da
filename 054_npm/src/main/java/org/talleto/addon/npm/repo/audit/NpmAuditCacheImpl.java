package org.talleto.addon.npm.repo.audit;

import org.apache.commons.io.IOUtils;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.iostreams.streams.in.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores audit reports as files in a virtual repo's own cache, reusing that repo's retrieval cache
 * period as their lifetime.
 */
@Component
public class NpmAuditCacheImpl implements NpmAuditCache {
    private static final Logger log = LoggerFactory.getLogger(NpmAuditCacheImpl.class);

    private InternalRepositoryService repoService;
    private static final String SECURITY_FOLDER = ".security";

    @Autowired
    public NpmAuditCacheImpl(InternalRepositoryService repoService) {
        this.repoService = repoService;
    }

    /**
     * cache the results of a successful npm audit
     *
     * @param repoKey        repo against which the audit was run
     * @param isQuick        was this a quick-audit?
     * @param auditChecksum  sha of the normalized audit request
     * @param auditReport    raw result of the npm audit
     */
    public void put(String repoKey, boolean isQuick, String auditChecksum, String auditReport) {
        // Quick and full reports live in separate folders, so the same checksum for both kinds
        // never collides.
        RepoPath auditCacheKey = createAuditCacheKey(repoKey, isQuick, auditChecksum);

        // Failures are logged and swallowed, so a failed cache write never fails the audit
        // response already produced.
        try {
            log.debug("Starting to save npm audit file in path {}/{}", auditCacheKey.getRepoKey(), auditCacheKey.getPath());
            repoService.saveFileInternal(auditCacheKey, new StringInputStream(auditReport));
            log.debug("Saved npm audit file in path {}/{}", auditCacheKey.getRepoKey(), auditCacheKey.getPath());
        } catch (RepoRejectException e) {
            String err = String.format("repo %s rejected the caching of %s audit report with checksum %s", repoKey, isQuick ? "quick" : "full", auditChecksum);
            log.warn(err, e);
        } catch (Exception e) {
            String err = String.format("an error occurred while caching npm audit with checksum %s in virtual cache of repo %s", auditChecksum, repoKey);
            log.error(err, e);
        }
    }

    /**
     * returns a boolean indicating whether the virtual cache is used or not
     *
     * @param repoKey        the virtual repository
     * @return a boolean indicating if cache is enabled for the virtual repo
     */
    public boolean isEnabledForRepo(String repoKey) {
        // The descriptor is dereferenced without a null check, so repoKey must name an existing
        // virtual repo.
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        long virtualRetrievalCachePeriodSecs = virtualRepoDescriptor.getVirtualCacheConfig().getVirtualRetrievalCachePeriodSecs();
        // A period of zero or less means the virtual cache is off, and audit caching is off with
        // it.
        return virtualRetrievalCachePeriodSecs > 0;
    }

    /**
     * Unlike a cache miss, an unknown repo key throws instead of returning null.
     */
    private VirtualRepo validateRepo(String repoKey) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            String err = String.format("Repository %s not found", repoKey);
            log.error(err);
            throw new IllegalStateException(err);
        }
        return virtualRepo;
    }

    /**
     * get a previously-cached audit report
     * return null if the report does not exist in cache
     *
     * @param repoKey        the virtual repository
     * @param isQuick        is this a quick audit?
     * @param auditChecksum  cache key of npm audit result
     *
     * @return the raw cached audit report, null if the report is not in cache
     */
    public String get(String repoKey, boolean isQuick, String auditChecksum) {
        VirtualRepo virtualRepo = validateRepo(repoKey);

        RepoPath auditCacheKey = createAuditCacheKey(repoKey, isQuick, auditChecksum);
        InternalRequestContext cacheAuditRequest = new NullRequestContext(auditCacheKey);

        RepoResource cachedAuditReport = virtualRepo.getInfoFromVirtualCache(cacheAuditRequest);

        // audit found in cache
        if (cachedAuditReport.isFound() && !virtualRepo.isCachedResourceExpired(cachedAuditReport)) {
            // The stream handle is closed by try-with-resources. A read failure returns null so
            // the caller falls back to fetching.
            try (ResourceStreamHandle resourceStreamHandle = repoService.getResourceStreamHandle(cacheAuditRequest, virtualRepo, cachedAuditReport)) {
                String cachedReport = IOUtils.toString(resourceStreamHandle.getInputStream());
                log.debug("{} npm audit report {} for was found in cache", isQuick ? "quick" : "full", auditChecksum);
                return cachedReport;
            } catch (Exception e) {
                String cacheErr = String.format("audit report %s was found in cache but couldn't be fetched", auditCacheKey);
                log.error(cacheErr, e);
                return null;
            }
        }

        // audit not in cache
        log.debug("{} npm audit report {} for was not found in cache", isQuick ? "quick" : "full", auditChecksum);
        return null;
    }

    /**
     * @param repoKey runtime repokey
     * @param isQuick is this a quick audit-request
     * @param auditChecksum sha of the audit request
     * @return RepoPath to store the audit-report under
     */
    RepoPath createAuditCacheKey(String repoKey, boolean isQuick, String auditChecksum) {
        // Example: repo "npm-virtual", quick, checksum "abc" gives path ".security/quick/abc"
        // inside repo "npm-virtual".
        String path = String.join("/",SECURITY_FOLDER, isQuick ? "quick" : "full", auditChecksum);
        return RepoPathFactory.create(repoKey, path);
    }
}
