/*
 * Keeps the merged index files of gems virtual repositories up to date. A repeating job registered
 * at startup calls updateAllIndices, which runs updateIndex for each virtual repository of Gems
 * type. updateIndex compares the last-modified time of each spec file in the virtual repository
 * with the same file in its ordered member repositories. It then refreshes the changed members
 * through the local or remote handler and rebuilds only the changed or missing merged spec files.
 * recalculateIndex forces the same work for every member and every spec file, and both entry
 * points share one single-permit semaphore per key.
 */
package org.talleto.addon.gems.index;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.helpers.UpdateIndexHelper;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.addon.gems.util.GemsResourceConstants;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The handler to index packages on a virtual repository
 *
 */
@Service
public class GemsVirtualIndexHandler implements RepositoryIndexHandler {

    private static final Logger log = LoggerFactory.getLogger(GemsVirtualIndexHandler.class);

    /**
     * start() stores this handler as a task attribute under this key, and UpdateIndicesJob reads
     * it back from the merged job data map.
     */
    public static final String REPO_INDEX_HANDLER = "repositoryIndexHandler";

    @Autowired
    protected InternalRepositoryService repositoryService;

    @Autowired
    protected RubyHelper rubyHelper;

    @Autowired
    private TaskService taskService;

    @Autowired
    private GemsRepositoryTypeHelper typeHelper;

    @Autowired
    private GemsLocalIndexHandler localIndexHandler;

    @Autowired
    private GemsRemoteIndexHandler remoteIndexHandler;

    /**
     * Separate from the remote handler's map, so a virtual key and a member key lock
     * independently; the virtual lock stays held while member handlers take their own locks.
     */
    private final ConcurrentHashMap<String, Semaphore> semaphoreMap = new ConcurrentHashMap<>();

    @PostConstruct
    protected void start() {
        // Both time arguments are the same configured interval in seconds converted to
        // milliseconds, for example 60 seconds becomes 60000.
        TaskBase reindexTask = TaskUtils.createRepeatingTask(UpdateIndicesJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.gemsVirtualIndexTaskIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.gemsVirtualIndexTaskIntervalSecs.getLong()));
        // The job is a static class built by the scheduler, so it reaches this bean only through
        // this attribute.
        reindexTask.addAttribute(REPO_INDEX_HANDLER, this);
        taskService.startTask(reindexTask, false);
    }

    @Override
    public void updateIndex(String repoKey) {
        // Non-blocking: a second caller for the same key returns at once instead of waiting for
        // the running update.
        if (!semaphore(repoKey).tryAcquire()) {
            log.debug("Update index for repository {} skipped because it is already running", repoKey);
            return;
        }
        try {
            // The same ordered member list is used both for change detection and as the merge
            // input in updateSpecIndex.
            List<Repo> orderedRepos = RepoHelper.assembleSearchRepositoriesList(repoKey, repositoryService);
            Set<Repo> modifiedOrderedRepos = Sets.newHashSet();
            Set<String> modifiedIndexPaths = Sets.newHashSet();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            for (Repo orderedRepo : orderedRepos) {
                for (String specPath : GemsResourceConstants.ALL_SPECS) {
                    long virtualLastModified = RepoHelper.getLastModified(repoKey, specPath, repositoryService);
                    String orderedKey = orderedRepo.getKey();
                    long curRepoLastModified = RepoHelper.getLastModified(orderedKey, specPath, repositoryService);
                    // A member spec file counts as changed when it is newer than the virtual copy
                    // or when its last-modified value is 0. For example, with members A and B
                    // where only B's copy of one spec path is newer, B goes into
                    // modifiedOrderedRepos and that path into modifiedIndexPaths. The sets
                    // collapse duplicates, and a path marked by any member is later rebuilt from
                    // all members.
                    if ((curRepoLastModified > virtualLastModified) || (curRepoLastModified == 0)) {
                        modifiedOrderedRepos.add(orderedRepo);
                        modifiedIndexPaths.add(specPath);
                    }
                    // The guard avoids formatting two dates for every member and path pair when
                    // debug logging is off.
                    if (log.isDebugEnabled()) {
                        log.debug("Last modified {} for {}/{}: [{}]/[{}]", specPath, orderedKey, repoKey,
                                dateFormat.format(new Date(curRepoLastModified)),
                                dateFormat.format(new Date(virtualLastModified)));
                    }
                }
            }
            // No member changed for any spec path, so neither the member handlers nor the merge
            // run; the finally block still releases the permit.
            if (modifiedOrderedRepos.isEmpty()) {
                log.debug("Skipped update index for {} because no changes were detected in any ordered repository",
                        repoKey);
                return;
            } else {
                log.info("Started indexing virtual repo {}", repoKey);
                log.debug("Updated modified ordered repositories: {}", modifiedOrderedRepos);
            }
            // Update local / remote ordered repos that have changed indexes
            for (Repo orderedRepo : modifiedOrderedRepos) {
                String orderedKey = orderedRepo.getKey();
                // Members that typeHelper reports as neither local nor remote are not refreshed
                // here, though they stay in the merge list.
                if (typeHelper.isLocal(orderedKey)) {
                    localIndexHandler.updateIndex(orderedKey);
                } else if (typeHelper.isRemote(orderedKey)) {
                    // The remote handler skips when its own lock for this key is held and rethrows
                    // failures; the catch below wraps such a failure and ends this update.
                    remoteIndexHandler.updateIndex(orderedKey);
                }
            }
            // Update virtual repo index after ordered repositories are updated
            for (String specPath : GemsResourceConstants.ALL_SPECS) {
                // Each spec path is checked on its own; inside updateSpecIndex a path is skipped
                // when it is unchanged and its virtual file exists.
                updateSpecIndex(repoKey, specPath, orderedRepos, modifiedIndexPaths);
            }
            log.info("Finished indexing virtual repo {}", repoKey);
        } catch (Exception e) {
            log.error("Error updating index for repository " + repoKey, e);
            throw new RuntimeException("Error updating index for repository " + repoKey, e);
        } finally {
            semaphore(repoKey).release();
        }
    }

    private void updateSpecIndex(String repoKey, String indexPath, List<Repo> orderedRepos,
            Set<String> modifiedIndexPaths) {
        // modifiedIndexPaths was filled across all members, so a change in any one member is
        // enough to mark the path.
        boolean nodesChanged = modifiedIndexPaths.contains(indexPath);
        boolean virtualIndexExists = RepoHelper.resourceExists(repoKey, indexPath, repositoryService);
        // A missing virtual file forces a build even when no member changed, which covers a merged
        // index not yet written or since removed.
        boolean shouldUpdate = nodesChanged || !virtualIndexExists;
        if (!shouldUpdate) {
            log.debug("Skipped update index for {}:{} because no changes were detected", repoKey, indexPath);
            return;
        }
        Iterable<NameVersionPlatformTuple> mergeIterable = UpdateIndexHelper.buildVirtualMergeIterable(
                repoKey, indexPath, orderedRepos, repositoryService, rubyHelper);
        // A null iterable is treated as a failure and thrown, which aborts updateIndex before
        // later spec paths are processed.
        if (mergeIterable == null) {
            log.error("Could not update index " + repoKey + ":" + indexPath);
            throw new RuntimeException("Could not update index " + repoKey + ":" + indexPath);
        }
        try {
            long start = System.currentTimeMillis();
            log.debug("About to update index for {}:{}", repoKey, indexPath);
            // The returned entry count is used only in the timing log.
            int size = UpdateIndexHelper.updateAndSave(repoKey, indexPath, mergeIterable,
                    repositoryService, rubyHelper);
            long duration = (System.currentTimeMillis() - start);
            log.debug("Finished building merged index for {}:{} in {} ms. with {} entries ({} ms. per entry)",
                    repoKey, indexPath, duration, size, (float) duration / size);
        } catch (Exception e) {
            log.error("Could not update index " + repoKey + ":" + indexPath, e);
            throw new RuntimeException("Could not update index " + repoKey + ":" + indexPath, e);
        }
    }

    @Override
    public void recalculateIndex(String repoKey) {
        // Uses the same semaphore as updateIndex, so a recalculation and an update for one key
        // never run at the same time.
        if (semaphore(repoKey).tryAcquire()) {
            try {
                log.info("Started recalculate index for virtual repo {}", repoKey);
                // Members are recalculated first, through recalculateOrderedRepositories, so the
                // rebuild of every spec path below reads fresh member files.
                List<Repo> orderedRepos = RepoHelper.assembleSearchRepositoriesList(repoKey, repositoryService);
                log.debug("Ordered list of repositories for {}: {}", repoKey, orderedRepos);
                // Recalculate indexes of ordered repositories
                recalculateOrderedRepositories(repoKey, orderedRepos);
                // Recalculate indexes of the virtual repository
                for (String path : GemsResourceConstants.ALL_SPECS) {
                    // Unlike updateSpecIndex, there is no timestamp or existence check: every spec
                    // path is rebuilt, and the first failure stops the remaining paths.
                    Iterable<NameVersionPlatformTuple> mergeIterable = UpdateIndexHelper.buildVirtualMergeIterable(
                            repoKey, path, orderedRepos, repositoryService, rubyHelper);
                    if (mergeIterable == null) {
                        log.error("Could not recalculate index " + repoKey + ":" + path);
                        throw new RuntimeException("Could not recalculate index " + repoKey + ":" + path);
                    }
                    try {
                        long start = System.currentTimeMillis();
                        log.debug("About to recalculate index for {}:{}", repoKey, path);
                        int size = UpdateIndexHelper.updateAndSave(repoKey, path, mergeIterable,
                                repositoryService, rubyHelper);
                        long duration = (System.currentTimeMillis() - start);
                        log.debug("Finished building merged index for {}:{} in {} ms. with {} entries ({} ms. per entry)",
                                repoKey, path, duration, size, (float) duration / size);
                    } catch (Exception e) {
                        log.error("Could not recalculate index " + repoKey + ":" + path, e);
                        throw new RuntimeException("Could not recalculate index " + repoKey + ":" + path, e);
                    }
                }
                log.info("Finished recalculate index for virtual repo {}", repoKey);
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

    private void recalculateOrderedRepositories(String repoKey, List<Repo> orderedRepos) {
        // Every member is recalculated regardless of timestamps; the remote handler skips a member
        // whose own lock is already held.
        for (Repo orderedRepo : orderedRepos) {
            String orderedKey = orderedRepo.getKey();
            log.debug("Recalculating virtual repository {} -> {} because it was forced", repoKey, orderedKey);
            if (typeHelper.isLocal(orderedKey)) {
                localIndexHandler.recalculateIndex(orderedKey);
            } else if (typeHelper.isRemote(orderedKey)) {
                remoteIndexHandler.recalculateIndex(orderedKey);
            }
        }
    }

    protected void updateAllIndices() {
        for (VirtualRepo virtualRepository : repositoryService.getVirtualRepositories()) {
            // Only virtual repositories whose descriptor type is Gems are indexed; an exception
            // from one updateIndex call leaves this loop, so later repositories wait for the next
            // run.
            if (virtualRepository.getDescriptor().getType().equals(RepoType.Gems)) {
                updateIndex(virtualRepository.getKey());
            }
        }
    }

    /**
     * The job class scheduled in start(); the annotation runs it as the system user both on
     * schedule and manually.
     */
    @JobCommand(description = "Gems Virtual Repositories Index Calculator",
            singleton = true, schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM)
    public static class UpdateIndicesJob extends QuartzCommand {

        private static final Logger log = LoggerFactory.getLogger(UpdateIndicesJob.class);

        @Override
        protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
            log.trace("UpdateIndicesJob started");
            // Reads the handler instance that start() stored under REPO_INDEX_HANDLER.
            GemsVirtualIndexHandler packageIndexHandler = (GemsVirtualIndexHandler) callbackContext.getMergedJobDataMap
                    ().get(REPO_INDEX_HANDLER);
            packageIndexHandler.updateAllIndices();
            log.trace("UpdateIndicesJob finished");
        }
    }

    protected Semaphore semaphore(String repoKey) {
        // If two threads race past the containsKey check, putIfAbsent keeps only the first
        // semaphore stored, and get returns that one instance to both.
        if (!semaphoreMap.containsKey(repoKey)) {
            semaphoreMap.putIfAbsent(repoKey, new Semaphore(1));
        }
        return semaphoreMap.get(repoKey);
    }

}
