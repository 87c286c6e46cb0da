/*
 * Declares the CocoaPods operations: keeping the Specs index in step with added and removed pods,
 * caching podspec properties, resolving archives by pod coordinates or git coordinates,
 * downloading, rewriting a cached index, streaming an index folder, and queued reindexing. The
 * annotations mark modifyIndex with @Lock and run asyncReindex asynchronously with system
 * authentication.
 */
package org.talleto.addon.cocoapods;

import java.io.InputStream;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.talleto.api.repo.Async;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;
import org.springframework.stereotype.Service;

@Service
public interface CocoaPodsService {

    void addPackage(FileInfo fileInfo);

    void removePackage(FileInfo fileInfo, Properties properties);

    void cachePackageProperties(FileInfo fileInfo);

    RepoPath getPackagePath(String repoKey, String podName, String version);

    /**
     * This overload resolves an archive by git organisation, repository and tag or branch, instead
     * of by pod name and version.
     */
    RepoPath getPackagePath(String repoKey, String gitOrg, String gitRepo, String tagOrBranch);

    /**
     * When altDownloadUrl is null or blank, no alternative remote URL is set on the request.
     */
    Response download(RepoPath archivePath, @Nullable String altDownloadUrl);

    @Lock
    void modifyIndex(RepoPath indexPath);

    void lazyInitCacheFolder(String repoKey);

    /**
     * The baseUrl is passed through to the folder index streamer together with the repo key.
     */
    InputStream streamIndexFolder(String repoKey, String baseUrl);

    /**
     * Kick off the index recalculations for this repository of its pods
     */
    void reindexPods(String repoKey);

    /**
     * Async calculation of pods index in the requested repositories.
     */
    @Async(authenticateAsSystem = true)
    void asyncReindex();
}
