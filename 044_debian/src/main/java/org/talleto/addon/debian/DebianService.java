/*
 * Declares the Debian operations exposed as a Spring service: forcing a cache update for a repo
 * path, writing or copying properties onto virtual cache files, un-expiring virtual metadata,
 * calculating local and virtual metadata from event sets or work items, and finishing virtual
 * indexing for a distribution, component and list of architectures. Each property, expiry and
 * finalize method carries @Lock, while forceCacheUpdate and calculateCachedDebianCoordinates carry
 * @Async. calculateCachedDebianCoordinates is the only one whose annotation sets
 * delayUntilAfterCommit and workQueue. The four calculate methods take a forceCalculation flag
 * beside their events or work item.
 */
package org.talleto.addon.debian;

import java.util.List;
import java.util.Set;

import org.talleto.addon.debian.index.DebianCacheCoordinatesWorkItem;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.Lock;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.springframework.stereotype.Service;

@Service
public interface DebianService {

    @Async
    void forceCacheUpdate(RepoPath repoPath, boolean onlyRemote);

    /**
     * Write properties on virtual cache fs file.
     */
    @Lock
    void writePropsOnVfsFile(VirtualRepo virtualRepo, RepoPath sourceRepoPath, Properties properties);

    @Lock
    void unexpireMetadataFiles(VirtualRepo virtualRepo, String distribution, String component);

    void calculateMetadataOnStorageEvent(Set<DebianCalculationEvent> calcEvents, boolean forceCalculation);

    void calculateMetadata(Set<DebianCalculationEvent> calcEvents, boolean forceCalculation);

    void calculateVirtualMetadataAfterInternalEvent(DebianVirtualMetadataWorkItem workItem, boolean forceCalculation);

    void calculateVirtualMetadata(DebianVirtualMetadataWorkItem workItem, boolean forceCalculation);

    @Async(delayUntilAfterCommit = true, workQueue = true)
    void calculateCachedDebianCoordinates(DebianCacheCoordinatesWorkItem workItem);

    @Lock
    void finalizeVirtualIndexing(Repo<DebianRepoWorkContext> repo, VirtualRepo virtualRepo, String distribution,
            String component, List<String> architectures);

    /**
     * Copy properties from source repo path to target repo path.
     */
    @Lock
    void copyPropertiesToVirtualCacheFile(VirtualRepo virtualRepo, RepoPath repoPath,
            RepoPath targetRepoPath);
}
