/*
 * Refreshes a remote gems repository's index files. It fetches each spec resource in
 * GemsResourceConstants.ALL_SPECS from the remote and saves it into the remote's local cache
 * repository under the same path. updateIndex fetches conditionally, so unmodified files are
 * skipped, while recalculateIndex downloads every file again. Both methods take a single-permit
 * semaphore per repository key from semaphore(), so a second call for the same key while one runs
 * is skipped rather than queued.
 */
package org.talleto.addon.gems.index;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.util.GemsResourceConstants;
import org.talleto.io.NullResourceStreamHandle;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The handler to index packages on a remote repository
 *
 */
@Service
public class GemsRemoteIndexHandler implements RepositoryIndexHandler {

    private static final Logger log = LoggerFactory.getLogger(GemsRemoteIndexHandler.class);

    /**
     * Resolves the repository key to a RemoteRepo, and is passed to RepoHelper when fetched
     * streams are saved.
     */
    @Autowired
    private InternalRepositoryService repositoryService;

    /**
     * Holds one semaphore per repository key, created lazily by semaphore(); entries are never
     * removed here, so the map keeps one entry for every key ever indexed.
     */
    private final ConcurrentHashMap<String, Semaphore> semaphoreMap = new ConcurrentHashMap<>();

    @Override
    public void updateIndex(String repoKey) {
        // tryAcquire does not block: if another thread holds the permit for this key, the else
        // branch only logs and returns.
        if (semaphore(repoKey).tryAcquire()) {
            try {
                RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
                // Returning here still runs the finally block, so the permit is released for
                // offline repositories too.
                if (remoteRepo.isOffline()) {
                    log.error("Repository {} is offline", repoKey);
                    return;
                }
                log.info("Started updating remote repo index for {}", repoKey);
                // download all index resources in the correct order conditionally
                for (String path : GemsResourceConstants.ALL_SPECS) {
                    // A NullResourceStreamHandle result means the remote copy is unmodified; any
                    // other handle carries new content to store.
                    ResourceStreamHandle remoteIndexHandle = remoteRepo.conditionalRetrieveResource(path, false);
                    try {
                        if (remoteIndexHandle instanceof NullResourceStreamHandle) {
                            log.debug("No need to fetch unmodified index {} for remote repository '{}'.", path,
                                    remoteRepo.getKey());
                        } else {
                            LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
                            // Stores the stream under the local cache repository's key with the
                            // same path, so the cached index mirrors the remote layout.
                            RepoHelper.saveResourceStream(localCacheRepo.getKey(), path, remoteIndexHandle.getInputStream(),
                                    repositoryService);
                        }
                    } finally {
                        // Closed on both branches, including the unmodified case, so no handle is
                        // left open when saving fails.
                        remoteIndexHandle.close();
                    }
                }
                log.info("Finished updating remote repo index for {}", repoKey);
            } catch (Exception e) {
                log.error("Error updating index for repository " + repoKey, e);
                // A failure on any spec path ends the loop, so later paths are not fetched in this
                // run; the wrapped exception reaches the caller, such as the virtual handler.
                throw new RuntimeException("Error updating index for repository " + repoKey, e);
            } finally {
                semaphore(repoKey).release();
            }
        } else {
            log.debug("Update index for repository {} skipped because it is already running", repoKey);
        }
    }

    @Override
    public void recalculateIndex(String repoKey) {
        if (semaphore(repoKey).tryAcquire()) {
            try {
                RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
                if (remoteRepo.isOffline()) {
                    log.error("Repository {} is offline", repoKey);
                    return;
                }
                log.info("Started recalculate index for remote repo {}", repoKey);
                // download all index resources in the correct order unconditionally
                for (String path : GemsResourceConstants.ALL_SPECS) {
                    try {
                        // Unlike updateIndex, each path is downloaded unconditionally, and a
                        // failure for one path is caught below so the remaining paths are still
                        // fetched.
                        ResourceStreamHandle remoteIndexHandle = remoteRepo.downloadResource(path);
                        try {
                            RepoHelper.saveResourceStream(remoteRepo.getLocalCacheRepo().getKey(), path,
                                    remoteIndexHandle.getInputStream(), repositoryService);
                        } finally {
                            remoteIndexHandle.close();
                        }
                    } catch (Exception e) {
                        log.error("Could not download resource " + repoKey + ":" + path, e);
                    }
                }
                log.info("Finished recalculate index remote repo {}", repoKey);
            } catch (Exception e) {
                log.error("Error recalculating index for repository " + repoKey, e);
                throw new RuntimeException("Error recalculating index for repository " + repoKey, e);
            } finally {
                semaphore(repoKey).release();
            }
        } else {
            log.debug("Recalculate index for repository {} skipped because it is already running", repoKey);
        }
    }

    protected Semaphore semaphore(String repoKey) {
        if (!semaphoreMap.containsKey(repoKey)) {
            // If two threads race past the containsKey check, putIfAbsent keeps only the first
            // semaphore stored, and get then returns that same instance to both.
            semaphoreMap.putIfAbsent(repoKey, new Semaphore(1));
        }
        return semaphoreMap.get(repoKey);
    }

}
