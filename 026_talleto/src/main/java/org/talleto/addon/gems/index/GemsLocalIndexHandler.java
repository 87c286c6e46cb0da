/*
 * Collects gem add and delete events per repository in bounded queues, and a repeating scheduled
 * job drains them and merges them into the existing specs index files. When "specs.4.8.gz" is
 * missing, the index is rebuilt from the repository instead. A single-permit semaphore per
 * repository lets only one incremental update or full recalculation run for it at a time; a second
 * caller skips rather than waits. When the compact index is enabled, each event and each full
 * recalculation is also passed to GemsService as a work item that carries this handler. The
 * compact index code writes info/<package>, versions and etags files into a temp directory, then
 * saves them together.
 */
package org.talleto.addon.gems.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.GemsService;
import org.talleto.addon.gems.helpers.RecalculateIndexHelper;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.helpers.UpdateIndexHelper;
import org.talleto.addon.gems.index.merge.IndexCommand;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.metadata.GemsLocalPackageMetadataHandler;
import org.talleto.addon.gems.metadata.PackageMetadataHandler;
import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.addon.gems.model.GemArtifactInfo;
import org.talleto.addon.gems.model.GemIncrementalArtifactInfo;
import org.talleto.addon.gems.model.GemIncrementalPackageInfo;
import org.talleto.addon.gems.model.GemPackageInfo;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.addon.gems.repo.GemsIndexWorkItem;
import org.talleto.addon.gems.util.GemsResourceConstants;
import org.talleto.addon.gems.util.GemsTempDir;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.util.Pair;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is called on local & cache repositories and used to update changed metadata to existing repos.
 */
@Service
public class GemsLocalIndexHandler implements PackageMetadataHandler, RepositoryIndexHandler {
    private static final Logger log = LoggerFactory.getLogger(GemsLocalIndexHandler.class);

    /**
     * Attribute key under which start() stores this handler on the repeating task;
     * UpdateIndicesJob reads the handler back from the merged job data map under the same key.
     */
    public static final String PACKAGE_INDEX_HANDLER = "packageIndexHandler";

    @Autowired
    protected InternalRepositoryService repositoryService;

    @Autowired
    protected RubyHelper rubyHelper;

    @Autowired
    private TaskService taskService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private GemsService gemsService;

    @Autowired
    private GemsLocalPackageMetadataHandler packageMetadataHandler;

    /**
     * Map repoKey -> eventset
     */
    protected final ConcurrentMap<String, BlockingQueue<IndexCommand>> eventMap = new ConcurrentHashMap<>();

    /**
     * Shared by updateIndex and recalculateIndex, so an incremental update and a full
     * recalculation never overlap for the same repository key; entries are created lazily by
     * semaphore().
     */
    private final ConcurrentHashMap<String, Semaphore> semaphoreMap = new ConcurrentHashMap<>();

    /**
     * Both timing arguments of the repeating task use gemsLocalIndexTaskIntervalSecs converted to
     * milliseconds, for example 60 seconds becomes 60000 ms. The handler itself is attached so the
     * static job class can reach this instance's queues and services.
     */
    @PostConstruct
    protected void start() {
        TaskBase reindexTask = TaskUtils.createRepeatingTask(UpdateIndicesJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.gemsLocalIndexTaskIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.gemsLocalIndexTaskIntervalSecs.getLong()));
        reindexTask.addAttribute(PACKAGE_INDEX_HANDLER, this);
        // With this attribute set to false, the task is not limited to the primary node.
        reindexTask.addAttribute("TASK_RUN_ONLY_ON_PRIMARY", false);
        taskService.startTask(reindexTask, false);
    }

    @Override
    public void addMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        NameVersionPlatformTuple nameVersionPlatformTuple = MetadataTransformHelper.fsItemToNvpTuple(fsItem,
                propertiesService);
        if (nameVersionPlatformTuple != null) {
            // add() on the bounded LinkedBlockingDeque throws IllegalStateException once the queue
            // holds gemsIndexTaskQueueLimit commands, so a full queue makes this call fail instead
            // of blocking.
            getOrCreateQueue(fsItem).add(new IndexCommand.Add(fsItem, nameVersionPlatformTuple));
        } else {
            log.warn("Would not addMetadata for " + fsItem.getRepoPath());
        }
        updateCompactIndex(fsItem, GemsIndexWorkItem.EventType.ADD);
    }

    @Override
    public void deleteMetadata(VfsItem fsItem, MutableStatusHolder statusHolder) {
        NameVersionPlatformTuple nameVersionPlatformTuple = MetadataTransformHelper.fsItemToNvpTuple(fsItem,
                propertiesService);
        if (nameVersionPlatformTuple != null) {
            getOrCreateQueue(fsItem).add(new IndexCommand.Delete(fsItem, nameVersionPlatformTuple));
        } else {
            log.warn("Would not deleteMetadata for " + fsItem.getRepoPath());
        }
        updateCompactIndex(fsItem, GemsIndexWorkItem.EventType.DELETE);
    }

    private void updateCompactIndex(VfsItem fsItem, GemsIndexWorkItem.EventType eventType) {
        // Does nothing unless the compact index is enabled. If full metadata cannot be extracted
        // (null), no work item is created. The work item carries the repo key, metadata, event
        // type, current epoch millis and this handler.
        if (ConstantValues.gemsCompactIndexEnabled.getBoolean()) {
            FileInfo fileInfo = repositoryService.getFileInfo(fsItem.getRepoPath());
            GemArtifactInfo artifactInfo = packageMetadataHandler.extractFullMetadata(fileInfo);
            if (artifactInfo != null) {
                log.debug("Adding GemsIndexWorkItem for repository {} {} {} {}", fsItem.getRepoKey(), eventType,
                        artifactInfo.getPackageName(), artifactInfo.getVersion());
                // creates compact index entry
                gemsService.updateCompactIndex(new GemsIndexWorkItem(fsItem.getRepoKey(), artifactInfo, eventType,
                        ClockUtils.epochMillis(), this));
            }
        }
    }

    /**
     * Incrementally update the index for the repository from the set of events
     */
    @Override
    public void updateIndex(final String repoKey) {
        // tryAcquire does not block: if another update or recalculation holds the permit, this
        // call only logs and returns. Any queued commands stay in the queue for the next scheduled
        // run.
        if (semaphore(repoKey).tryAcquire()) {
            try {
                // The presence of specs.4.8.gz decides the path: if it exists, queued commands are
                // merged into the existing index; if not, the whole index is rebuilt.
                if (RepoHelper.resourceExists(repoKey, "specs.4.8.gz", repositoryService)) {
                    // Proceed with incremental update

                    BlockingQueue<IndexCommand> queue = eventMap.get(repoKey);
                    // A repository gets a queue only after its first add or delete event, so a
                    // null queue means nothing was ever queued for it.
                    if (queue == null) {
                        // No queued events for this repository
                        return;
                    }
                    // drainTo moves every command present at this moment into the list. Commands
                    // added concurrently after the drain wait for the next run.
                    List<IndexCommand> indexCommands = new ArrayList<>(queue.size());
                    queue.drainTo(indexCommands);
                    if (indexCommands.isEmpty()) {
                        // Currently empty, it's a no-op
                        log.debug("No need to update index for local repo {} - no queued changes", repoKey);
                        return;
                    }
                    // If the repository has gone, the drained commands are simply dropped; they
                    // were already removed from the queue.
                    if (repositoryService.repositoryByKey(repoKey) != null) {
                        log.info("Started indexing local repo {}", repoKey);
                        doUpdateIndex(repoKey, indexCommands);
                        log.info("Finished indexing local repo {}", repoKey);
                    } else {
                        // The repository was deleted
                        log.debug("Aborting index update for repository {} because it seems to be deleted", repoKey);
                    }
                } else {
                    log.debug("Could not find specs for {}, going to recalculate it", repoKey);
                    // Pending commands are cleared before the full rebuild, so they are not merged
                    // again on a later incremental run.
                    BlockingQueue<IndexCommand> queue = eventMap.get(repoKey);
                    if (queue != null) {
                        queue.clear();
                    }
                    doRecalculateIndex(repoKey);
                }
            } finally {
                // Reached only when tryAcquire succeeded, so the permit released here is always
                // the one this call took, including after an early return.
                semaphore(repoKey).release();
            }
        } else {
            log.debug("Update index for repository {} skipped because it is already running", repoKey);
        }
    }

    /**
     * Sorts the commands by IndexCommand's natural ordering, then merges them into each specs file
     * in GemsResourceConstants.ALL_SPECS. For each path, buildLocalMergeIterable yields the merged
     * tuples, or null when nothing is written for that path. updateAndSave writes the result and
     * returns the entry count.
     */
    protected void doUpdateIndex(String repoKey, List<IndexCommand> indexCommands) {

        // The events are applied in their natural order
        Collections.sort(indexCommands);

        for (String path : GemsResourceConstants.ALL_SPECS) {
            Iterable<NameVersionPlatformTuple> mergeIterable =
                    UpdateIndexHelper.buildLocalMergeIterable(repoKey, path, indexCommands, repositoryService,
                            rubyHelper);
            if (mergeIterable != null) {
                try {
                    long start = System.currentTimeMillis();
                    int size =
                            UpdateIndexHelper.updateAndSave(repoKey, path, mergeIterable, repositoryService, rubyHelper);
                    long duration = System.currentTimeMillis() - start;
                    // The per-entry figure is a float division, so a size of 0 logs NaN or
                    // Infinity instead of throwing.
                    log.debug("Finished building merged index for {}:{} in {} ms. with {} entries ({} ms. per entry)",
                            repoKey, path, duration, size, (float) duration / size);
                } catch (RepoRejectException | IOException e) {
                    log.error("Error updating index for repository " + repoKey, e);
                    // Wrapping in a RuntimeException stops the loop, so the remaining specs paths
                    // are not processed for this batch. The drained commands are not put back in
                    // the queue.
                    throw new RuntimeException("Error updating index for repository " + repoKey, e);
                }
            }
        }
    }
    
    @Override
    public void recalculateIndex(final String repoKey) {
        if (semaphore(repoKey).tryAcquire()) {
            try {
                // Clear all queued index commands
                BlockingQueue<IndexCommand> queue = eventMap.get(repoKey);
                if (queue != null) {
                    queue.clear();
                }
                if (repositoryService.localRepositoryByKey(repoKey) != null) {
                    doRecalculateIndex(repoKey);
                } else {
                    log.debug("Aborting index recalculate for repository {} because it seems to be deleted", repoKey);
                }
            } finally {
                semaphore(repoKey).release();
            }
        } else {
            log.warn("Recalculate index for repository {} skipped because it is already running", repoKey);
        }
        // This request sits outside the semaphore block, so the compact index work item is
        // submitted even when the rebuild was skipped because another run held the permit.
        if (ConstantValues.gemsCompactIndexEnabled.getBoolean()) {
            gemsService.updateCompactIndex(new GemsIndexWorkItem(repoKey, this));
        }
    }

    /**
     * The temp directory is closed by try-with-resources whether or not the rebuild succeeds.
     * Exceptions are logged and swallowed, unlike doUpdateIndex, which rethrows.
     */
    protected void doRecalculateIndex(String repoKey) {
        try (GemsTempDir tempDir = new GemsTempDir("recalculateIndex")) {
            long start = ClockUtils.epochMillis();
            log.info("Started recalculate index for local repo {}", repoKey);
            List<NameVersionPlatformTuple> tuples =
                    RecalculateIndexHelper.recalculateIndex(repoKey, tempDir, repositoryService,
                            propertiesService, rubyHelper);
            log.info("Finished recalculate index for local repo {}", repoKey);
            log.debug("Recalculate index for repository {} finished successfully in {} millis. for {} index entries",
                    repoKey, ClockUtils.epochMillis() - start, tuples.size());
        } catch (Exception e) {
            log.error("Could not recalculate index for repository " + repoKey, e);
        }
    }

    @Override
    public void recalculateCompactIndex(String repoKey) {
        try (GemsTempDir tempDir = new GemsTempDir("calcCompactIndex")) {
            long start = ClockUtils.epochMillis();
            log.info("Starting to recalculate compact index for local repo {}", repoKey);
            Set<GemPackageInfo> packages = extractAllPackagesMetadata(repoKey);
            List<PackageInfoFile> indexFiles = new LinkedList<>();
            packages.forEach(packageInfo -> calculatePackageInfo(repoKey, packageInfo, tempDir, indexFiles));
            File repoIndexFile = calculateRepoInfo(repoKey, indexFiles, tempDir);
            EtagEntry entry = calculateEtags(repoKey, repoIndexFile, indexFiles, tempDir);
            copyIndexFilesAtomically(indexFiles);
            gemsService.clearCachesAndCacheEtag(repoKey, entry);
            log.info("Recalculating compact index for repository {} finished successfully in {} millis.", repoKey,
                    ClockUtils.epochMillis() - start);
        } catch (Exception e) {
            log.error("Could not recalculate compact index for repository " + repoKey, e);
        }
    }

    /**
     * Every child of the "gems" folder is cast to FileInfo, so a sub-folder there would throw a
     * ClassCastException. Metadata is grouped by package name into sorted version sets, and
     * entries whose metadata is null are skipped. For example, foo-1.0 and foo-1.1 become one
     * GemPackageInfo for "foo" with two versions.
     */
    private Set<GemPackageInfo> extractAllPackagesMetadata(String repoKey) {
        Set<GemPackageInfo> packages = new TreeSet<>();
        List<ItemInfo> gemsFolder = repositoryService.getChildren(RepoPathFactory.create(repoKey, "gems"));
        gemsFolder.stream()
                .map(child -> (FileInfo) child)
                .map(packageMetadataHandler::extractFullMetadata)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(GemArtifactInfo::getPackageName, Collectors.toCollection(TreeSet::new)))
                .forEach((packageName, versions) -> packages.add(new GemPackageInfo(packageName, versions)));
        return packages;
    }

    /**
     * Appends the result to the shared list, targeting info/<packageName>, and also returns it. If
     * gemsService returns no file, nothing is appended and null is returned.
     */
    private PackageInfoFile calculatePackageInfo(String repoKey, GemPackageInfo packageInfo, File tempDir,
                                                 List<PackageInfoFile> packagesFiles) {
        File file = gemsService.calculatePackageInfo(repoKey, packageInfo, tempDir);
        if (file != null) {
            PackageInfoFile packageInfoFile = new PackageInfoFile(RepoPathFactory.create(repoKey,
                    "info/" + packageInfo.getPackageName()), file, packageInfo);
            packagesFiles.add(packageInfoFile);
            return packageInfoFile;
        }
        return null;
    }

    private File calculateRepoInfo(String repoKey, List<PackageInfoFile> packagesFiles, File tempDir) throws IOException {
        // The versions entry has no GemPackageInfo, so its packageInfo is null.
        File file = gemsService.calculateRepositoryInfo(repoKey, packagesFiles, tempDir);
        packagesFiles.add(new PackageInfoFile(RepoPathFactory.create(repoKey, "versions"),
                file, null));
        return file;
    }

    private EtagEntry calculateEtags(String repoKey, File repoIndexFile, List<PackageInfoFile> packagesFiles,
                                     File tempDir) throws IOException {
        // The first element of the pair is the etags file to save; the second is the EtagEntry
        // that the caller passes on.
        Pair<File, EtagEntry> res = gemsService.calculateEtags(repoKey, repoIndexFile, tempDir);
        packagesFiles.add(new PackageInfoFile(RepoPathFactory.create(repoKey, "etags"),
                res.getFirst(), null));
        return res.getSecond();
    }

    /**
     * Turns the collected entries into (target path, temp file) pairs and hands all of them to
     * saveFilesInternal in a single call.
     */
    private void copyIndexFilesAtomically(List<PackageInfoFile> packagesFiles) {
        List<Pair<RepoPath, File>> files = new LinkedList<>();
        packagesFiles.forEach(packageInfoFile -> files.add(new Pair<>(packageInfoFile.getTargetRepoPath(),
                packageInfoFile.getTempFile())));
        repositoryService.saveFilesInternal(files);
    }

    @Override
    public void updateCompactIndex(String repoKey, Set<GemIncrementalArtifactInfo> events) {
        LocalRepo localRepository = repositoryService.localOrCachedRepositoryByKey(repoKey);
        if (localRepository == null) {
            log.warn("Could not update compact index files of a deleted repository {}", repoKey);
            return;
        }
        try (GemsTempDir tempDir = new GemsTempDir("incrementalCompactIndex")) {
            long start = ClockUtils.epochMillis();
            log.debug("Starting to calculate incremental compact index for local repo {}, {} events", repoKey,
                    events.size());
            // Sorted set of GemPackageInfo, so updatePackages can look up entries with ceiling().
            TreeSet<GemPackageInfo> packages = new TreeSet<>();
            loadPackagesToUpdate(events, localRepository, packages);
            updatePackages(events, packages);
            List<PackageInfoFile> indexFiles = new LinkedList<>();
            Map<String, GemIncrementalPackageInfo> versionsToUpdate =
                    getVersionsToAppendToIndexFile(repoKey, events, tempDir, packages, indexFiles);
            File repoIndexFile = updateRepoInfo(repoKey, localRepository, versionsToUpdate, indexFiles, tempDir);
            updateEtags(repoKey, localRepository, repoIndexFile, indexFiles, tempDir);
            copyIndexFilesAtomically(indexFiles);
            log.debug("Calculating incremental compact index for repository {} finished successfully in {} millis.",
                    repoKey, ClockUtils.epochMillis() - start);
        } catch (Exception e) {
            log.error("Could not calculate incremental compact index for repository " + repoKey, e);
        }
    }

    /**
     * Groups the events by package name, then attaches each package's freshly computed info file
     * to its group. For example, events "add foo 1.0", "delete foo 0.9" and "add bar 2.0" give
     * {foo: 2 events, bar: 1 event}. If an info file comes back null, that group is left without a
     * file.
     */
    @Nonnull
    private Map<String, GemIncrementalPackageInfo> getVersionsToAppendToIndexFile(String repoKey,
                                                                                  Set<GemIncrementalArtifactInfo> events,
                                                                                  GemsTempDir tempDir,
                                                                                  TreeSet<GemPackageInfo> packages,
                                                                                  List<PackageInfoFile> packagesFiles) {
        Map<String, GemIncrementalPackageInfo> versionsToUpdate = new HashMap<>();

        // Add an entry to versionsToUpdate for each package update
        events.forEach(event ->
                versionsToUpdate.computeIfAbsent(event.getArtifactInfo().getPackageName(),
                        k -> new GemIncrementalPackageInfo())
                        .getVersionsToUpdate().add(event));

        // calculate the new info file, update versionsToUpdate with the latter
        packages.forEach(packageInfo -> {
            PackageInfoFile packageInfoFile = calculatePackageInfo(repoKey, packageInfo, tempDir, packagesFiles);
            if (packageInfoFile != null) {
                GemIncrementalPackageInfo incPackageInfo = versionsToUpdate.get(packageInfo.getPackageName());
                if (incPackageInfo != null) {
                    incPackageInfo.setPackageInfoFile(packageInfoFile);
                }
            }
        });
        return versionsToUpdate;
    }

    private void loadPackagesToUpdate(Set<GemIncrementalArtifactInfo> events, LocalRepo localRepository,
                                      TreeSet<GemPackageInfo> packages) {
        // Collecting into a set means each package is loaded once, even when several events name
        // it.
        Set<String> packagesNames = events.stream().map(GemIncrementalArtifactInfo::getArtifactInfo)
                .map(GemArtifactInfo::getPackageName).collect(Collectors.toSet());
        packagesNames.forEach(packageName -> {
            GemPackageInfo packageInfo = new GemPackageInfo(packageName, new TreeSet<>());
            packages.add(packageInfo);
            loadPackageVersions(localRepository, packageName, packageInfo);
        });
    }

    /**
     * ceiling() returns the smallest element not below the probe. The name check rejects a
     * neighbour with a different name, so an event whose package is not in the set is ignored. Any
     * event type other than ADD is applied as a delete.
     */
    private void updatePackages(Set<GemIncrementalArtifactInfo> events, TreeSet<GemPackageInfo> packages) {
        events.forEach(event -> {
            String packageName = event.getArtifactInfo().getPackageName();
            GemPackageInfo packageInfo = packages.ceiling(new GemPackageInfo(packageName, null));
            if (packageInfo != null && packageInfo.getPackageName().equals(packageName)) {
                if (GemsIndexWorkItem.EventType.ADD.equals(event.getEventType())) {
                    packageInfo.addVersion(event.getArtifactInfo());
                } else {
                    // delete event
                    packageInfo.deleteVersion(event.getArtifactInfo());
                }
            }
        });
    }

    /**
     * A missing info/<packageName> file leaves the package with no versions, so only ADD events
     * will populate it.
     */
    private void loadPackageVersions(LocalRepo localRepository, String packageName, GemPackageInfo packageInfo) {
        String path = "info/" + packageName;
        if (localRepository.itemExists(path)) {
            try (ResourceStreamHandle resourceHandle = localRepository.getFileContent(localRepository.getRepoPath(path));
                 BufferedReader br = new BufferedReader(new InputStreamReader(resourceHandle.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines and the "---" separator line are skipped; every other line
                    // becomes one version entry.
                    if (StringUtils.isNotBlank(line) && !line.equals("---")) {
                        GemArtifactInfo info = new GemArtifactInfo(packageName, line);
                        packageInfo.addVersion(info);
                    }
                }
            } catch (Exception e) {
                // The RuntimeException reaches the catch in updateCompactIndex, which logs it, so
                // the incremental update ends without saving any file.
                throw new RuntimeException("Extraction of data from input steam failed for package " + packageName, e);
            }
        }
    }

    private File updateRepoInfo(String repoKey, LocalRepo localRepository,
                                Map<String, GemIncrementalPackageInfo> versionsToUpdate,
                                List<PackageInfoFile> packagesFiles, File tempDir) throws IOException {
        // The existing versions file is updated from the changed per-package versions rather than
        // recomputed from all packages; its result is queued for saving under "versions".
        File file = gemsService.updateRepositoryInfo(repoKey, localRepository, versionsToUpdate, tempDir);
        packagesFiles.add(new PackageInfoFile(RepoPathFactory.create(repoKey, "versions"),
                file, null));
        return file;
    }

    private void updateEtags(String repoKey, LocalRepo localRepository, File repoIndexFile,
                             List<PackageInfoFile> packagesFiles, File tempDir) throws IOException {
        // The etags file is derived from the new versions file, so it must be computed after
        // updateRepoInfo; it is queued for saving under "etags".
        File file = gemsService.updateEtags(repoKey, localRepository, repoIndexFile, tempDir);
        packagesFiles.add(new PackageInfoFile(RepoPathFactory.create(repoKey, "etags"),
                file, null));
    }

    /**
     * Two threads may both see the key as missing and each build a queue, but putIfAbsent keeps
     * only the first. The final get returns that stored queue to both. Capacity comes from
     * gemsIndexTaskQueueLimit.
     */
    private BlockingQueue<IndexCommand> getOrCreateQueue(VfsItem fsItem) {
        String repoKey = fsItem.getRepoKey();
        if (!eventMap.containsKey(repoKey)) {
            LinkedBlockingDeque<IndexCommand> queue =
                    new LinkedBlockingDeque<>(ConstantValues.gemsIndexTaskQueueLimit.getInt());
            if (eventMap.putIfAbsent(repoKey, queue) == null) {
                log.debug("Registered {}", repoKey);
            }
        }
        return eventMap.get(repoKey);
    }

    /**
     * Uses the same containsKey/putIfAbsent/get pattern as getOrCreateQueue, so concurrent callers
     * for one key always share a single one-permit semaphore.
     */
    protected Semaphore semaphore(String repoKey) {
        if (!semaphoreMap.containsKey(repoKey)) {
            semaphoreMap.putIfAbsent(repoKey, new Semaphore(1));
        }
        return semaphoreMap.get(repoKey);
    }

    /**
     * Declared as a singleton job run as the system user for both scheduled and manual runs.
     */
    @JobCommand(description = "Gems Local Repositories Index Calculator",
            singleton = true,
            schedulerUser = TaskUser.SYSTEM,
            manualUser = TaskUser.SYSTEM)
    public static class UpdateIndicesJob extends QuartzCommand {
        private static final Logger log = LoggerFactory.getLogger(UpdateIndicesJob.class);

        @Override
        protected void onExecute(JobExecutionContext callbackContext) {
            log.trace("UpdateIndicesJob started");

            // The handler instance is the one start() attached to the task under
            // PACKAGE_INDEX_HANDLER.
            GemsLocalIndexHandler packageIndexHandler =
                    (GemsLocalIndexHandler) callbackContext.getMergedJobDataMap().get(PACKAGE_INDEX_HANDLER);

            // Iteration over a ConcurrentHashMap key set is weakly consistent, so removing keys
            // inside this loop does not throw ConcurrentModificationException.
            for (String repoKey : packageIndexHandler.eventMap.keySet()) {
                // Keys no longer found in getAllRepoKeys are removed, and their pending commands
                // are dropped with the queue.
                if (packageIndexHandler.repositoryService.getAllRepoKeys().contains(repoKey)) {
                    packageIndexHandler.updateIndex(repoKey);
                } else {
                    // The repository is no longer defined in Artifactory, remove from indexer list
                    log.warn("Repository {} is marked for indexing but no longer exists", repoKey);
                    packageIndexHandler.eventMap.remove(repoKey);
                }
            }

            // Prune
            for (String repoKey : packageIndexHandler.eventMap.keySet()) {
                // The second pass removes keys that are still listed but for which repositoryByKey
                // returns null, so their queues are dropped as well.
                if (packageIndexHandler.repositoryService.repositoryByKey(repoKey) == null) {
                    packageIndexHandler.eventMap.remove(repoKey);
                }
            }
            log.trace("UpdateIndicesJob finished");
        }

    }

    /**
     * Pairs a temp file with the repository path it is saved to. packageInfo is set only for
     * info/<package> entries and is null for the versions and etags entries.
     */
    @RequiredArgsConstructor
    @Getter
    public static class PackageInfoFile {
        private final RepoPath targetRepoPath;
        private final File tempFile;
        private final GemPackageInfo packageInfo;
    }

}
