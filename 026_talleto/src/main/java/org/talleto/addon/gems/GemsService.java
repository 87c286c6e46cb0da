/*
 * Contract for the per-repository state behind the gem compact index. That state covers
 * package-info checksums, the set of etags with its latest entry, and caches that can be cleared.
 * Further methods build the package-info, repository-info and etag files inside a caller-supplied
 * temporary directory. Two methods are marked `@Async` on the work queue and run as system, so
 * callers only enqueue them and get no result back. The compact-index update also asks to wait
 * until after the current commit.
 */
package org.talleto.addon.gems;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.gems.index.GemsLocalIndexHandler;
import org.talleto.addon.gems.model.EtagAggregatedEntry;
import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.addon.gems.model.GemIncrementalPackageInfo;
import org.talleto.addon.gems.model.GemPackageInfo;
import org.talleto.addon.gems.repo.GemsChecksumWorkItem;
import org.talleto.addon.gems.repo.GemsIndexWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.jalrenor.security.util.Pair;

public interface GemsService {

    /**
     * Persist Package Info Checksum for given key and content
     *
     * @param repoKey     Repo Key
     * @param packageName Package Name
     * @param content     Package Info content
     */
    void addPackageInfoChecksum(@Nonnull String repoKey, @Nonnull String packageName, @Nonnull String content);

    /**
     * Return checksum of Package Info Checksum persisted for given key if present
     *
     * @param repoKey     Repo Key
     * @param packageName Package Name
     */
    @Nullable
    String getPackageInfoChecksum(String repoKey, String packageName);

    /**
     * Runs as a queued work item under system authentication, so it does not use the caller's
     * permissions.
     */
    @Async(workQueue = true, authenticateAsSystem = true)
    void addEtagForGems(GemsChecksumWorkItem workItem);

    boolean etagsContains(String repoKey, String etag);

    /**
     * Latest etag entry recorded for the repository.
     */
    EtagEntry getLatestEtag(String repoKey);

    void clearEtags(String repoKey);

    void clearCaches(String repoKey);

    /**
     * Clears the caches and records the given etag entry for the repository in one call.
     */
    void clearCachesAndCacheEtag(String repoKey, EtagEntry etagEntry);

    @Nullable
    File calculatePackageInfo(String repoKey, GemPackageInfo packageInfo, File tempDir);

    @Nonnull
    File calculateRepositoryInfo(String repoKey, List<GemsLocalIndexHandler.PackageInfoFile> packageInf, File tempDir) throws IOException;

    @Nonnull
    Pair<File, EtagEntry> calculateEtags(String repoKey, File repositoryInfoFile, File tempDir) throws IOException;

    @Async(workQueue = true, authenticateAsSystem = true, delayUntilAfterCommit = true)
    void updateCompactIndex(GemsIndexWorkItem workItem);

    void invokeVirtualMetadataEviction(String repoKey);

    @Nonnull
    File updateRepositoryInfo(String repoKey, @Nonnull LocalRepo localRepo, Map<String, GemIncrementalPackageInfo> packageInfos, File tempDir) throws IOException;

    @Nonnull
    File updateEtags(String repoKey, LocalRepo localRepo, File repositoryInfoFile, File etagsFile) throws IOException;

    void updateVirtualIndexFiles(VirtualRepo virtualRepo, @Nullable RepoResource repoResource, @Nullable DownloadRequestContext requestContext, @Nonnull String repoPath, @Nonnull Set<EtagAggregatedEntry> etagEntries) throws IOException;
}
