/*
 * Computes Debian repository metadata (Packages and Release indexes) for local repositories from
 * calculation events, and for the virtual repositories that aggregate them. Incoming events are
 * queued first, either in an in-memory concurrent set or as "DEBIAN_INDEX" database tasks (chosen
 * once at startup). One work item per event is then dispatched through the container bean,
 * synchronously or asynchronously. Each worker drains every queued event for its repository and
 * distribution and runs the trivial, automatic or incremental indexer, then triggers virtual
 * recalculation. Virtual indexing either refreshes existing metadata or merges Packages files,
 * writes Release and finalizes from a temp folder, and a file cache can be evicted locally and
 * across HA nodes.
 */
package org.talleto.addon.debian;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.cache.DebianPackagesMetadataFsCache;
import org.talleto.addon.debian.index.DebianCacheCoordinatesWorkItem;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianCalculationWorkItem;
import org.talleto.addon.debian.index.DebianIndexEventType;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.addon.debian.repo.DebianAdapter;
import org.talleto.addon.debian.repo.DebianWorkContext;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.addon.dpkgcommon.cache.DpkgPackagesMetadataFsCache;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.storage.fs.service.TasksService;
import org.talleto.storage.task.TaskInfo;
import org.talleto.util.CollectionUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.indexer.DebianRepoMetadataIndexerFactory;
import org.jalrenor.repomd.debian.packages.DebianPackagesContext;
import org.jalrenor.repomd.debian.release.DebianReleaseContext;
import org.jalrenor.repomd.debian.release.DebianReleaseMetadataIndexer;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by every calling thread, including the worker threads of calculateSync.
 * Because of this, the in-memory event queue is a concurrent set, and other state is only written
 * in init.
 */
@Service
public class DebianServiceImpl implements InternalDebianService {

    private static final Logger log = LoggerFactory.getLogger(DebianServiceImpl.class);
    /**
     * Separates the top-level fields of a DB task context; toDebianCalculationEvent splits on it,
     * so it relies on repo keys, coordinates and paths not containing it.
     */
    static final String DEB_SEPARATOR = "::";
    /**
     * Separates distribution, component and architecture inside the coordinates field of a task
     * context.
     */
    static final String DB_EVENT_COORDINATES_SEPARATOR = "###";
    private static final String PATH_DELIMITER = "/";

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private DebianVirtualHelper debianVirtualHelper;

    @Autowired
    private DebianCacheCoordinatesService debianCacheCoordinatesService;

    @Autowired
    InternalRepositoryService repoService;

    @Autowired
    TasksService tasksService;

    /**
     * Disk cache under <data dir>/.cache/debian, handed to every indexer created in executeEvents
     * and executeAutoLayoutEvents; forceCacheUpdate removes single entries from it.
     */
    private DpkgPackagesMetadataFsCache fsCache;
    /**
     * In-memory queue used only when the DB queue is off; equal events collapse into one entry,
     * and workers remove what they consume in getDebianEvents.
     */
    private Set<DebianCalculationEvent> events;
    /**
     * Decided once in init and never changed afterwards, so switching the queue type takes effect
     * only on a new instance.
     */
    private boolean dbQueueEnabled = false;

    /**
     * Runs once after injection; the queue, cache and queue mode must exist before any calculation
     * method is called.
     */
    @PostConstruct
    void init() {
        events = Collections.newSetFromMap(new ConcurrentHashMap<>());
        String debianMetadataCacheDir = ArtifactoryHome.get().getDataDir().getPath() + "/.cache/debian";
        fsCache = new DebianPackagesMetadataFsCache(debianMetadataCacheDir);
        dbQueueEnabled = isDbQueueEnabled();
        if (log.isDebugEnabled() && dbQueueEnabled) {
            log.debug("Debian DB queue is enabled");
        }
    }

    /**
     * Entry point for storage-triggered calculation; the configuration flag suppresses it
     * entirely, while calculateMetadata itself stays callable directly.
     */
    @Override
    public void calculateMetadataOnStorageEvent(Set<DebianCalculationEvent> events, boolean async) {
        if (isAutoCalculationDisabled()) {
            log.debug("Skipping debian auto-calculation after storage event.");
        } else {
            calculateMetadata(events, async);
        }
    }

    private boolean isAutoCalculationDisabled() {
        return ConstantValues.debianMetadataAutoCalculationDisabled.getBoolean();
    }

    /**
     * Null or empty input returns before any queueing, which also keeps calculateSync from
     * creating a zero-sized thread pool.
     */
    @Override
    public void calculateMetadata(Set<DebianCalculationEvent> events, boolean async) {
        if (events == null || events.isEmpty()) {
            log.debug("Debian metadata calculation called without any events, Returning.");
            return;
        }
        log.debug("Pushing {} Debian index calculation events to event queue.", events.size());
        log.trace( "events: {}", events);

        // Queueing must come before dispatch: workers read their events back from the queue by
        // repo and distribution, not from the work item, so a worker started first could find
        // nothing.
        queueEvents(events);

        if (async) {

            // Every work item gets the same passphrase, taken from whichever event DebianUtils
            // picks.
            calculateAsync(events, DebianUtils.getAnyEventPassphrase(events));
        } else {
            calculateSync(events, DebianUtils.getAnyEventPassphrase(events));
        }
    }

    /**
     * Either persists one task per event or adds them to the shared set; with the DB queue the
     * in-memory set stays empty.
     */
    void queueEvents(Set<DebianCalculationEvent> events) {
        if (dbQueueEnabled) {
            // map events to queue tasks
            List<TaskInfo> tasks = events.stream().map(this::toTaskInfo).collect(Collectors.toList());
            tasksService.addTasks(tasks);
        } else {
            this.events.addAll(events);
        }
    }

    /**
     * Task context structure:
     *    repoKey::eventType (trivial repo event)
     *    repoKey::distribution###component###architecture::eventType
     *    repoKey::distribution###component###architecture::eventType::relativePath
     */
    TaskInfo toTaskInfo(DebianCalculationEvent event) {
        if (log.isTraceEnabled()) {
            log.trace("Mapping Debian event into queue task: {}", event);
        }

        // The relative path is only appended for events that carry an artifact.
        String path = null;
        if (event.getArtifact() != null)
            path = event.getArtifact().getRelPath();

        String context;
        Joiner joiner = Joiner.on(DEB_SEPARATOR);

        // Example context: repo "deb-local", distribution "focal", component "main", architecture
        // "amd64", event ADD, path "pool/a.deb" gives
        // "deb-local::focal###main###amd64::ADD::pool/a.deb". A trivial event becomes just
        // "deb-local::ADD".
        if (isTrivialRepoEvent(event)) {
            context = joiner.join(event.getRepoKey(), event.getEventType());
        } else {
            // Guava's Joiner rejects null parts, so a non-trivial event needs non-null
            // distribution, component and architecture here.
            String coordinates = Joiner.on(DB_EVENT_COORDINATES_SEPARATOR).join(event.getDistribution(),
                    event.getComponent(), event.getArchitecture());

            if (path != null) {
                context = joiner.join(event.getRepoKey(), coordinates, event.getEventType(), path);
            } else {
                context = joiner.join(event.getRepoKey(), coordinates, event.getEventType());
            }
        }

        // The type string must match the one calculateMetadataInternal queries; the timestamp is
        // the task's creation time.
        return new TaskInfo("DEBIAN_INDEX", context, System.currentTimeMillis());
    }

    /**
     * An event counts as trivial only when distribution is the empty string (null does not
     * qualify) and component, architecture and artifact are all null. Such events encode to two
     * fields, which the decoder recognizes by length.
     */
    private boolean isTrivialRepoEvent(DebianCalculationEvent event) {
        return ((event.getDistribution() != null) && event.getDistribution().isEmpty())
                && (event.getComponent() == null) && (event.getArchitecture() == null)
                && (event.getArtifact() == null);
    }

    @Override
    public void calculateVirtualMetadataAfterInternalEvent(DebianVirtualMetadataWorkItem workItem, boolean async) {
        if (isAutoCalculationDisabled()) {
            log.debug("Skipping debian virtual auto-calculation after storage event.");
        } else {
            calculateVirtualMetadata(workItem, async);
        }
    }

    /**
     * Fans one work item out to every virtual repo that includes repoKey directly (depth 1), once
     * per distribution. For example, 2 distributions and 3 virtual repos give 6 work items.
     */
    @Override
    public void calculateVirtualMetadata(DebianVirtualMetadataWorkItem workItem, boolean async) {
        String repoKey = workItem.getRepoKey();
        DebianRepoWorkContext workContext = createVirtualContext(repoKey);
        // The system flag is set before the try so the finally block always clears it, including
        // on both early returns.
        workContext.setSystem();
        try {
            List<VirtualRepo> associatedVirtualReposInDepthOne =
                    debianVirtualHelper.getAssociatedVirtualRepos(repoKey, 1);
            if (associatedVirtualReposInDepthOne.isEmpty()) {
                log.debug("Didnt found any associated virtual repo to repoKey:{}", workItem.getRepoKey());
                return;
            }
            log.debug("workItem key:{}, Associated virtual repos in depth one:{}", workItem.getUniqueKey(),
                    associatedVirtualReposInDepthOne);

            Set<String> distributionToRecalculate = new HashSet<>();
            // An empty distribution means the whole repository; its distributions are then
            // gathered from the local and remote-cache content, and nothing is dispatched if none
            // are found.
            if (StringUtils.isEmpty(workItem.getDistribution())) {
                distributionToRecalculate.addAll(debianVirtualHelper
                        .extractDistFromLocalAndCachedRepos(workItem.getRepoKey()));
                if (distributionToRecalculate.isEmpty()) {
                    log.info("Didn't found Distributions to recalculate, Make sure you have artifacts " +
                            "in your local repository or in remote-cache repo");
                    return;
                }

            } else {
                distributionToRecalculate.add(workItem.getDistribution());
            }

            for (String distribution : distributionToRecalculate) {
                for (VirtualRepo virtualRepo : associatedVirtualReposInDepthOne) {
                    DebianVirtualMetadataWorkItem virtualRepoWorkItem = new DebianVirtualMetadataWorkItem(
                            virtualRepo.getKey(), distribution, workItem.getComponent(), workItem.getPassphrase());
                    if (async) {
                        // Called through the container bean rather than this, so whatever the
                        // container wraps around these interface methods applies; a direct
                        // self-call would bypass it.
                        getTxMe().calculateDebianVirtualMetadataAsync(virtualRepoWorkItem);
                    } else {
                        getTxMe().calculateDebianVirtualMetadataSync(virtualRepoWorkItem);
                    }
                }
            }
        } finally {
            workContext.unsetSystem();
        }
    }


    /**
     * Copies the finished indexes out of the temp folder first, then undeploys each listed
     * component folder at dists/<distribution>/<component> of the virtual repo.
     */
    @Override
    public void finalizeVirtualIndexing(Repo<DebianRepoWorkContext> repo, VirtualRepo virtualRepo, String from,
            String distribution, List<String> compFoldersToDelete) {
        copyFromVirtualCacheTempFolderToActualPath(repo, virtualRepo, from);
        compFoldersToDelete.forEach(comp -> {
            repoService.undeploy(RepoPathFactory.create(virtualRepo.getKey(),
                    Joiner.on(PATH_DELIMITER).join("dists", distribution, comp)));
        });
    }

    private void copyFromVirtualCacheTempFolderToActualPath(Repo<DebianRepoWorkContext> repo, VirtualRepo virtualRepo,
            String from) {
        // Example: with from "tmp/x/focal" the parent path is "tmp/x". The file
        // "tmp/x/focal/main/binary-amd64/Packages" becomes "/focal/main/binary-amd64/Packages" and
        // is copied to "dists/focal/main/binary-amd64/Packages".
        RepoPath fromRepoPath = RepoPathFactory.create(repo.getId(), from);
        List<ItemInfo> allFilesUnderFolder =
                repoService.getChildrenDeeply(fromRepoPath);
        // Folders are skipped because copying files recreates their parents at the target path.
        allFilesUnderFolder.stream().filter(itemInfo -> !itemInfo.isFolder())
                .forEach(itemInfo -> {
                    // When from has no parent, the lambda does nothing, so no file is copied.
                    if (fromRepoPath.getParent() != null) {
                        String pathWithoutDist =
                                itemInfo.getRelPath().replace(fromRepoPath.getParent().getPath(), StringUtils.EMPTY);
                        //Now - create the real path
                        RepoPath toRepoPath = RepoPathFactory
                                .create(repo.getId(), "dists" + pathWithoutDist);
                        boolean result = repo.copy(itemInfo.getRepoPath().getPath(), toRepoPath.getPath());
                        // A failed copy is only logged: its properties are not copied and the loop
                        // continues with the next file.
                        if (result) {
                            //Copy props
                            copyPropertiesToVirtualCacheFile(virtualRepo, itemInfo.getRepoPath(), toRepoPath);
                        } else {
                            log.error("Failed to copy file from:{} to:{}", itemInfo.getRepoPath(), toRepoPath);
                        }
                    }
                });
    }

    /**
     * Copies the whole property set onto the target only when the source exists and has
     * properties; an empty set leaves the target untouched, and a missing source or target is just
     * logged.
     */
    @Override
    public void copyPropertiesToVirtualCacheFile(VirtualRepo virtualRepo, RepoPath fromRepoPath, RepoPath toRepoPath) {
        MutableVfsFile sourceVfsFile = virtualRepo.getMutableFile(fromRepoPath);
        if (sourceVfsFile != null) {
            Properties sourceVfsFileProperties = sourceVfsFile.getProperties();
            if (!sourceVfsFileProperties.isEmpty()) {
                //Get the file to copy to
                MutableVfsFile targetVfsFile = virtualRepo.getMutableFile(toRepoPath);
                if (targetVfsFile != null) {
                    targetVfsFile.setProperties(sourceVfsFileProperties);
                } else {
                    log.warn("Failed to copy properties, Expected to find target file: {}, ", toRepoPath);
                }
            }
        } else {
            log.warn("Failed to copy properties from {} to {}", fromRepoPath, toRepoPath);
        }
    }

    /**
     * Delegates entirely; only the repo key of the work item is used.
     */
    @Override
    public void calculateCachedDebianCoordinates(DebianCacheCoordinatesWorkItem workItem) {
        debianCacheCoordinatesService.calculateCachedDebianCoordinates(workItem.getRepoKey());
    }

    /**
     * Removes one cached file, keyed as "<repoKey>/<path>". For example, "dists/focal/Release" in
     * "deb-local" gives the key "deb-local/dists/focal/Release".
     */
    @Override
    public void forceCacheUpdate(RepoPath path, boolean notifyOthers) {
        //If the user asks to evict everything - don't allow him
        if (StringUtils.isBlank(path.getPath()) || ".".equals(path.getPath()) || "/".equals(path.getPath())) {
            log.debug("Evicting cache for entire repo {} is not allowed", path.getRepoKey());
            return;
        }
        log.debug("Removing the file {} from cache", path);
        fsCache.remove(path.getRepoKey() + "/" + path.getPath());

        if (notifyOthers) {
            // Propagation goes through the container bean rather than a direct call to
            // propagateCacheEviction.
            ContextHelper.get().beanForType(InternalDebianService.class)
                    .propagateCacheEviction(path);
        }
    }

    /**
     * Does nothing unless the HA addon reports HA as enabled; the local cache is not touched here.
     */
    @Override
    public void propagateCacheEviction(RepoPath path) {
        //Propagate the cache update to other nodes
        HaCommonAddon haAddon = addonsManager.addonByType(HaCommonAddon.class);
        if (haAddon.isHaEnabled()) {
            if (log.isDebugEnabled()) {
                log.debug("Sending force cache update request for path '{}' to other nodes", path.toPath());
            }
            haAddon.propagateDebianUpdateCache(path);
        }

    }

    /**
     * Same body as the Sync variant; calculateSync differs only in that it waits for these calls
     * on its own thread pool.
     */
    @Override
    public void calculateDebianMetadataInternalAsync(DebianCalculationWorkItem workItem) {
        calculateMetadataInternal(workItem);
    }

    @Override
    public void calculateDebianMetadataInternalSync(DebianCalculationWorkItem workItem) {
        calculateMetadataInternal(workItem);
    }

    /**
     * Identical to the async variant; the two names let callers choose how the call is dispatched.
     */
    @Override
    public void calculateDebianVirtualMetadataSync(DebianVirtualMetadataWorkItem workItem) {
        createOrUpdateVirtualIndexes(workItem);
    }

    @Override
    public void calculateDebianVirtualMetadataAsync(DebianVirtualMetadataWorkItem workItem) {
        createOrUpdateVirtualIndexes(workItem);
    }

    /**
     * Used when the virtual Release file is still current, instead of rebuilding Packages and
     * Release.
     */
    @Override
    public void unexpireMetadataFiles(VirtualRepo virtualRepo, String distribution, String component) {
        log.debug("Unexpiring Packages/Release files under distribution {}", distribution);
        debianVirtualHelper.unexpirePackagesFiles(virtualRepo, distribution, component);
        debianVirtualHelper.unexpireReleaseFile(virtualRepo, distribution);
        log.debug("Finished unexpiring Packages/Release files under distribution {}", distribution);
    }

    /**
     * Replaces the properties of an existing virtual file; a missing file is logged and nothing is
     * written.
     */
    @Override
    public void writePropsOnVfsFile(VirtualRepo virtualRepo, RepoPath virtualPackagesRepoPath, Properties props) {
        MutableVfsFile mutableVfsFile = virtualRepo.getMutableFile(virtualPackagesRepoPath);
        if (mutableVfsFile != null) {
            mutableVfsFile.setProperties(props);
        } else {
            log.error("Expected to find file at {}, but its not exist. Can't write properties",
                    virtualPackagesRepoPath.toPath());
        }
    }

    /**
     * Marks the work context as virtual; calculateVirtualMetadata only uses it for the system
     * flag.
     */
    private DebianWorkContext createVirtualContext(String repoKey) {
        List<String> debianPackagesFileFormats = debianVirtualHelper.getDebianPackagesFileFormats(repoKey);
        DebianWorkContext virtualContext = new DebianWorkContext(repoKey, debianPackagesFileFormats);
        virtualContext.setVirtualRepoContext(true);
        return virtualContext;
    }

    /**
     * Core worker. Several work items for the same repo and distribution may arrive, but with the
     * in-memory queue the first one drains every matching event and the rest return early through
     * hasNoEvents.
     */
    private void calculateMetadataInternal(DebianCalculationWorkItem workItem) {
        String repoKey = workItem.getRepoKey();
        String distribution = workItem.getDistribution();

        List<TaskInfo> taskInfos = null;
        DebianCalculationWorkItem workItemWithPassphrase = null;
        Set<DebianCalculationEvent> distEvents;
        if (dbQueueEnabled) {
            log.debug("Collecting tasks from DB queue for {}:{}", repoKey, distribution);
            // get events
            taskInfos = tasksService.getTaskByTypeAndContextPrefix("DEBIAN_INDEX", repoKey + DEB_SEPARATOR + distribution
                    + (StringUtils.isNotEmpty(distribution) ? DB_EVENT_COORDINATES_SEPARATOR : ""));

            // map to debian events
            distEvents = taskInfos.stream().map(this::toDebianCalculationEvent).filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            if (log.isTraceEnabled()) {
                log.trace("Collected tasks: {}", distEvents);
            }

            if (hasNoEvents(workItem.getRepoKey(), distribution, distEvents)) {
                return;
            }

            workItemWithPassphrase = (DebianCalculationWorkItem)workItem.getIdenticalWorkItems().stream()
                    .filter(item -> StringUtils.isNotBlank(((DebianCalculationWorkItem)item).getPassphrase()))
                    .findFirst().orElse(null);
        } else {
            log.debug("Collecting tasks from queue for {}:{}", repoKey, distribution);
            // Drains matching events from the shared set, so they are gone even if the calculation
            // that follows fails.
            distEvents = getDebianEvents(repoKey, distribution);
            if (hasNoEvents(workItem.getRepoKey(), distribution, distEvents)) {
                return;
            }
        }

        String dist = StringUtils.isNotBlank(distribution) ? ("distribution '" + distribution + "' in") : "";
        log.info("Starting calculation of Debian metadata for {} repo '{}'.", dist, repoKey);

        long start = System.currentTimeMillis();

        List<String> debianPackagesFileFormats = debianVirtualHelper.getDebianPackagesFileFormats(repoKey);

        String eventPassPhrase = workItemWithPassphrase != null ?
                workItemWithPassphrase.getPassphrase() : DebianUtils.getAnyEventPassphrase(distEvents);
        generateIndexes(repoKey, debianPackagesFileFormats, distEvents, eventPassPhrase);

        log.info("Finished calculation of Debian metadata for {} repo '{}'. took {} ms", dist, repoKey,
                System.currentTimeMillis() - start);

        // taskInfos is null in memory mode, where cleanDistEvents does nothing. generateIndexes
        // catches its own exceptions, so in DB mode the tasks are removed even after a failed
        // calculation.
        cleanDistEvents(taskInfos);

        // Invoke virtual calculation
        DebianCalculationEvent firstEvent = distEvents.iterator().next();
        calculateVirtualMetadata(
                new DebianVirtualMetadataWorkItem(repoKey, firstEvent.getDistribution(), firstEvent.getComponent(),
                        eventPassPhrase), true);
    }

    /**
     * Null and empty are treated alike; both make the caller return without indexing or triggering
     * virtual calculation.
     */
    private boolean hasNoEvents(String repoKey, String distribution, Set<DebianCalculationEvent> distEvents) {
        if (CollectionUtils.isNullOrEmpty(distEvents)) {
            log.trace("Debian calculation worker found 0 queued events for current work item -> {}:{}. Skipping it.",
                    repoKey, distribution);
            return true;
        }
        return false;
    }

    /**
     * Matching uses null-safe StringUtils.equals: a null distribution matches only null, and ""
     * matches only "", the distribution of trivial events.
     */
    private Set<DebianCalculationEvent> getDebianEvents(String repoKey, String distribution) {
        Set<DebianCalculationEvent> distEvents = new HashSet<>();
        // We need to match the event repo and distribution with the work item
        Iterator<DebianCalculationEvent> iterator = events.iterator();
        // The set's iterator is weakly consistent, so events added while this loop runs may be
        // missed; missed events stay queued for a later worker.
        while (iterator.hasNext()) {
            DebianCalculationEvent next = iterator.next();
            if (StringUtils.equals(next.getRepoKey(), repoKey) &&
                    StringUtils.equals(next.getDistribution(),
                            distribution)) {
                distEvents.add(next);
                iterator.remove();
            }
        }
        return distEvents;
    }

    /**
     * Only the DB queue needs explicit cleanup, because the in-memory queue was already emptied
     * while draining.
     */
    private void cleanDistEvents(List<TaskInfo> events) {
        if (dbQueueEnabled) {
            tasksService.removeTasks(events);
        }
    }

    /**
     * Map task into Debian index event, which basically requires mapping task context in the expected format.
     *
     * @param taskInfo queued task
     * @return Debian index event
     */
    DebianCalculationEvent toDebianCalculationEvent(TaskInfo taskInfo) {
        if (log.isTraceEnabled()) {
            log.trace("Mapping queued task into Debian event: {}", taskInfo);
        }

        String taskContext = taskInfo.getTaskContext(); // a given task context is expected in one of the string
                                                        // formats which were noted in toTaskInfo(event)
        String[] data = taskContext.split(DEB_SEPARATOR);
        // Example: "deb-local::focal###main###amd64::ADD::pool/a.deb" splits into 4 fields: repo
        // key, coordinates, event type and path. A trivial "deb-local::ADD" splits into 2.
        String repoKey = data[0];

        if (data.length == 2) { // trivial repo event: repoKey::eventType
            return new DebianCalculationEvent(repoKey, null);
        }
        String coordinates = data[1];

        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
        DebianIndexEventType eventType = DebianIndexEventType.valueOf(data[2]);

        FileInfo fileInfo = null;
        // An empty path gives only 3 fields, because split drops trailing empty strings, so the
        // file info stays null.
        if (data.length == 4) { // in case the task context was created from a real event and not the 'root as event'
            if (StringUtils.isNotBlank(data[3])) {
                String relativePath = data[3];
                RepoPath repoPath = RepoPathFactory.create(repoKey, relativePath);
                // A deleted file can no longer be read from storage, so only its path is kept. ADD
                // and OVERRIDE load current file info, and any other event type leaves it null.
                if (eventType == DebianIndexEventType.DELETE) {
                    fileInfo = new FileInfoImpl(repoPath);
                } else if (eventType == DebianIndexEventType.ADD || eventType == DebianIndexEventType.OVERRIDE) {
                    fileInfo = repoService.getFileInfo(repoPath);
                }
            }
        }
        // split drops trailing empty strings, so the architecture must be non-empty for index 2 to
        // exist; an empty component in the middle survives as "".
        String[] coordinatesArr = coordinates.split(DB_EVENT_COORDINATES_SEPARATOR);
        return new DebianCalculationEvent(repoKey, coordinatesArr[0], coordinatesArr[1], coordinatesArr[2],
                fileInfo, eventType);
    }

    /**
     * Handles one virtual repo and distribution. It either refreshes the expiry of existing
     * metadata or fully recalculates it, then always validates the parent virtual repository.
     */
    private void createOrUpdateVirtualIndexes(DebianVirtualMetadataWorkItem workItem) {
        String distribution = workItem.getDistribution();
        String component = workItem.getComponent();
        // Trigger the virtual remote indexation
        String virtualRepoKey = workItem.getRepoKey();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        log.debug("Starting to writing automatic Debian index for {}/{}", virtualRepoKey, distribution);

        DebianVirtualIndexesCollector debianVirtualIndexesCollector =
                new DebianVirtualIndexesCollector(virtualRepo, distribution, component, repoService,
                        debianVirtualHelper);

        // The signing password must be on the collector's work context before any index is written
        // and signed.
        DpkgUtils.updateSigningPassword((DpkgWorkContext) debianVirtualIndexesCollector.getRepo().getWorkContext(),
                workItem.getPassphrase());

        // The Packages files to rebuild are gathered only after the check decides a recalculation
        // is needed; otherwise the existing files are just unexpired.
        if (isNeedToRecalculateRepo(debianVirtualIndexesCollector)) {
            //Gather all "Packages.." files that need recalculating
            debianVirtualIndexesCollector.collectPackagesFilesToRecalculate(workItem);
            //Recalculate Packages/Release
            indexVirtualRepo(debianVirtualIndexesCollector);
        } else {
            //Trigger unexpire metadata files
            getTxMe()
                    .unexpireMetadataFiles(virtualRepo, debianVirtualIndexesCollector.getDistribution(),
                            debianVirtualIndexesCollector.getComponent());
        }

        log.debug("Finished writing automatic Debian index for {}/{}", virtualRepoKey, distribution);
        debianVirtualHelper.validateParentVirtualRepository(workItem, virtualRepo);
    }

    /**
     * Builds one Packages context for every pairing of component and architecture. For example, 2
     * components and 3 architectures give 6 contexts over 2 calls.
     */
    private void createByHashPackages(DebianVirtualIndexesCollector debianVirtualIndexesCollector,
            Set<String> existingArchsInPath, Set<String> components, List<Artifact> packagesFilesIndexedInRelease) {
        String distribution = debianVirtualIndexesCollector.getDistribution();
        DebianAdapter repo = debianVirtualIndexesCollector.getRepo();
        components.forEach(component -> {
            // Each architecture entry must contain "binary-"; the text after it is the
            // architecture, so "binary-amd64" gives "amd64".
            Set<DebianPackagesContext> debianPackagesContexts = existingArchsInPath.stream().map(
                    arch -> new DebianPackagesContext(distribution, component, arch.split("binary-")[1])
            ).collect(Collectors.toSet());
            org.jalrenor.repomd.debian.util.DebianUtils.addByHashPackages(repo, debianPackagesContexts,
                    packagesFilesIndexedInRelease);
        });
    }

    /**
     * Order matters: missing Packages files are copied into the temp folder first so the component
     * and architecture scan sees them. Release is then indexed from what was found, SHA1
     * properties are written, and by-hash copies follow Release's listed Packages files.
     */
    private void indexRelease(DebianVirtualIndexesCollector debianVirtualIndexesCollector) {
        VirtualRepo virtualRepo = debianVirtualIndexesCollector.getVirtualRepo();
        String distribution = debianVirtualIndexesCollector.getDistribution();
        DebianAdapter repo = debianVirtualIndexesCollector.getRepo();
        DebianRepoWorkContext workContext = repo.getWorkContext();

        debianVirtualIndexesCollector.copyMissingPackagesFromVirtualCacheToVirtualCacheTempFolder();

        DebianReleaseMetadataIndexer releaseIndexer = new DebianReleaseMetadataIndexer(repo, null
        );
        Set<String> componentsInTempPath = new HashSet<>();
        Set<String> archsInTempPath = new HashSet<>();
        debianVirtualHelper.extractExistingArchsAndCompsInTempPath(virtualRepo, debianVirtualIndexesCollector,
                componentsInTempPath, archsInTempPath);
        // index Release file
        DebianReleaseContext debianReleaseContext =
                new DebianReleaseContext(distribution, componentsInTempPath, archsInTempPath);
        List<Artifact> packagesFilesIndexedInRelease = releaseIndexer.indexRelease(debianReleaseContext);
        //Extract sha1 from Release and set as props
        debianVirtualHelper.extractAndWriteSha1PropsOnReleaseFile(virtualRepo, distribution, workContext,
                debianVirtualIndexesCollector.getReleaseFileChecksums());
        createByHashPackages(debianVirtualIndexesCollector, archsInTempPath, componentsInTempPath,
                packagesFilesIndexedInRelease);
    }

    /**
     * Returns as soon as every work item is handed to the container bean, without waiting for any
     * result.
     */
    private void calculateAsync(Set<DebianCalculationEvent> events, @Nullable String passphrase) {
        InternalDebianService txMe = getTxMe();
        events.stream()
                .map(debianCalculationEvent -> new DebianCalculationWorkItem(debianCalculationEvent, passphrase))
                .forEach(workItem -> {
                    log.trace("Adding to async queue {}", workItem);
                    txMe.calculateDebianMetadataInternalAsync(workItem);
                });
    }

    /*
    Blocks until all the queued events have been calculated or the timeout is reached.
    */
    private void calculateSync(Set<DebianCalculationEvent> events, @Nullable String passphrase) {

        RuntimeException somethingHappen = null;
        InternalDebianService txMe = getTxMe();
        // One thread per event; events is never empty here because calculateMetadata returns
        // early, and newFixedThreadPool rejects a size of 0.
        ExecutorService executor = Executors.newFixedThreadPool(events.size());
        try {
            List<Pair<DebianCalculationWorkItem, Future<Boolean>>> submitted = new ArrayList<>(events.size());
            events.stream()
                    .map(debianCalculationEvent -> new DebianCalculationWorkItem(debianCalculationEvent, passphrase))
                    .forEach(workItem -> submitted.add(new Pair<>(workItem,
                            executor.submit(() -> {
                                log.trace("Adding to internal queue {}", workItem);
                                txMe.calculateDebianMetadataInternalSync(workItem);
                            }, true))));

            DebianCalculationWorkItem lastCalc = null;
            try {
                // Futures are awaited in submission order, each with its own timeout. With 3
                // events and a 60000 ms timeout, the wait can therefore last up to about 180000
                // ms, and the first failure stops waiting for the rest.
                for (Pair<DebianCalculationWorkItem, Future<Boolean>> future : submitted) {
                    lastCalc = future.getFirst();
                    future.getSecond().get(ConstantValues.workQueueSyncExecutionTimeoutMillis.getLong(),
                            TimeUnit.MILLISECONDS);
                }
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                // lastCalc is the item whose future failed or timed out, so the message names it;
                // the exception is kept as the cause.
                String message = e.getMessage();
                if (StringUtils.isBlank(message)) {
                    message = "Debian calculation " + lastCalc + " failed!";
                } else {
                    message = "Debian calculation " + lastCalc + " failed with " + message;
                }
                somethingHappen = new RuntimeException(message, e);
                log.error(message, somethingHappen);
            }
        } finally {
            // shutdown accepts no new tasks but lets those already running finish, so a timed-out
            // calculation keeps running after this method throws.
            executor.shutdown();
        }
        if (somethingHappen != null) {
            throw somethingHappen;
        }
    }

    /**
     * Packages must be written before Release, because Release indexes the Packages files. The
     * temp folder is removed in finally even when indexing or finalizing fails.
     */
    private void indexVirtualRepo(DebianVirtualIndexesCollector debianVirtualIndexesCollector) {
        String distribution = debianVirtualIndexesCollector.getDistribution();
        DebianAdapter virtualRepoAdapter = debianVirtualIndexesCollector.getRepo();
        DebianRepoVirtualMetadataIndexFinalizer finalizer = new DebianRepoVirtualMetadataIndexFinalizer(
                virtualRepoAdapter, debianVirtualIndexesCollector.getVirtualRepo(), distribution, null
        );
        try {
            long totalTime = System.currentTimeMillis();
            indexPackages(debianVirtualIndexesCollector);
            indexRelease(debianVirtualIndexesCollector);
            finalizer.setCompFoldersToDelete(debianVirtualIndexesCollector.getCompFoldersToDelete());
            finalizer.finalizeIndex();
            log.debug("Finished index for all required packages of distribution {}, took {} ms", distribution,
                    org.jalrenor.repomd.dpkg.util.DpkgUtils.time(totalTime));
        } finally {
            finalizer.removeTemp();
        }
    }

    /**
     * Collects Packages contents per component and architecture from every aggregated repo, merges
     * them per architecture, and persists one merged file for each.
     */
    private void indexPackages(DebianVirtualIndexesCollector debianVirtualIndexesCollector) {
        //Collect Packages files from all aggregated repositories
        Map<String, Map<String, List<String>>> componentsToArchsToPackagesFileContent =
                debianVirtualIndexesCollector.collectPackagesFilesFromAggregatedRepos();
        //Merging Packages files and persisting them
        Map<String, Map<String, String>> compToArchToMergedPackageFile =
               debianVirtualHelper.mergePackagesFilesByArch(componentsToArchsToPackagesFileContent);
        debianVirtualHelper.persistMergedPackageFiles(debianVirtualIndexesCollector, compToArchToMergedPackageFile);
    }

    /**
     * Recalculation is forced when Release is missing, has no properties, or its SHA1 no longer
     * matches. Because || short-circuits, the collector's own Packages check runs only when the
     * SHA1 matches.
     */
    private boolean isNeedToRecalculateRepo(DebianVirtualIndexesCollector debianVirtualIndexesCollector) {
        log.debug("Validating if Release file needed recalculate");
        VirtualRepo virtualRepo = debianVirtualIndexesCollector.getVirtualRepo();
        String distribution = debianVirtualIndexesCollector.getDistribution();
        RepoPath releaseFileRepoPath = RepoPathFactory.create(virtualRepo.getKey(), Joiner.on(PATH_DELIMITER)
                .join("dists", distribution, "Release"));
        RepoResource releaseFileResource = virtualRepo
                .getInfoFromVirtualCache(DebianUtils.getDownloadRequestContext(releaseFileRepoPath));
        if (!releaseFileResource.isFound()) {
            log.debug("Release file not found in {}, forcing recalculate Release/Packages files", releaseFileRepoPath);
            return true;
        }
        Properties props = debianVirtualHelper
                .getPropertiesAndValidateNotEmpty(releaseFileResource.getRepoPath());
        if (props.isEmpty()) {
            //No properties on the Release file
            log.debug("Couldn't find properties on Release file:{}, forcing recalculate Release/Packages files",
                    releaseFileResource.getRepoPath());
            return true;
        }
        log.debug("checking SHA1 mismatch on Release file in path:{}, with props:{}, ", releaseFileRepoPath,
        props);
        //We know we have properties because of the above
        return debianVirtualHelper.isReleaseFileSha1Mismatch(virtualRepo, distribution, props) ||
                debianVirtualIndexesCollector.isNeedToRecalculatePackagesFile();
    }

    /**
     * Exceptions are logged and not rethrown, so a failed calculation still completes normally for
     * calculateSync's futures and for calculateMetadataInternal.
     */
    private void generateIndexes(String localRepoKey, List<String> debianPackagesFileFormats,
            Collection<DebianCalculationEvent> events,
            String eventPassPhrase) {
        DebianWorkContext context = new DebianWorkContext(localRepoKey, debianPackagesFileFormats);
        DebianAdapter repo = new DebianAdapter(context);
        try {
            // The system flag and signing password are set before any event runs; finally clears
            // the flag on success and on failure.
            context.setSystem();
            DpkgUtils.updateSigningPassword(context, eventPassPhrase);
            executeEvents(events, repo);
        } catch (Exception e) {
            String err = "Failed to calculate Debian metadata for repo " + localRepoKey + ": " + e.getMessage();
            // With debug on, the stack trace goes to the error log; otherwise only the message is
            // logged at error and the trace at debug.
            if (log.isDebugEnabled()) {
                log.error(err, e);
            } else {
                log.error(err);
                log.debug("", e);
            }
        } finally {
            context.unsetSystem();
        }
    }

    /**
     * Executing the given events filtering relevant events by distribution.
     *
     * @param calcEvents given set of calculation events
     * @param repo       the Debian repository
     */
    private void executeEvents(Collection<DebianCalculationEvent> calcEvents, DebianAdapter repo) {
        // if repo is configured as trivial layout then run with trivial index
        LocalRepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(repo.getId());

        DebianUtils.logEventExecutionInIndexer(calcEvents, repo);
        // A trivial layout ignores the individual events and reindexes the repository with a null
        // event array.
        if (repoDescriptor.isDebianTrivialLayout()) {
            log.debug("Trivial layout detected for repo {}, executing trivial index without events.", repo.getId());
            DebianRepoMetadataIndexerFactory.TRIVIAL.create(fsCache).index(repo, null);
        } else { // dynamic index, but some previous events might be filtered (contains different distribution than the
                 // calculated one)
            executeAutoLayoutEvents(calcEvents, repo);
        }
    }

    /**
     * Splits the events into architecture and incremental index events and runs the matching indexers.
     */
    private void executeAutoLayoutEvents(Collection<DebianCalculationEvent> calcEvents, DebianAdapter repo) {
        Set<DebianIndexEvent> incrementalEvents = Sets.newHashSet();
        Set<DebianIndexEvent> archEvents = Sets.newHashSet();
        // Fills both sets as output parameters from the calculation events.
        DebianUtils.createIndexEventsFromCalcEvents(repo, calcEvents, incrementalEvents, archEvents);

        // Both indexers may run in one call, the automatic one for architecture events first and
        // the incremental one after it; an empty set skips its indexer.
        if (CollectionUtils.notNullOrEmpty(archEvents)) {
            log.debug("Index events on non existing coordinates detected for repo {}, executing auto indexer.",
                    repo.getId());
            DebianRepoMetadataIndexerFactory.AUTOMATIC.create(fsCache)
                    .index(repo, archEvents.toArray(new DebianIndexEvent[archEvents.size()]));
        }

        if (CollectionUtils.notNullOrEmpty(incrementalEvents)) {
            log.debug("Incremental events detected for repo {}, executing incremental indexer.", repo.getId());
            DebianRepoMetadataIndexerFactory.INCREMENTAL.create(fsCache)
                    .index(repo, incrementalEvents.toArray(new DebianIndexEvent[incrementalEvents.size()]));
        }
    }

    /**
     * Looks up the container bean instead of returning this, so calls made through it pass through
     * whatever the container wraps around InternalDebianService.
     */
    private InternalDebianService getTxMe() {
        return ContextHelper.get().beanForType(InternalDebianService.class);
    }

    /**
     * Called once from init. MSSQL always disables the DB queue; otherwise it is on only when the
     * configured queue type is exactly "db", matched case-sensitively.
     */
    boolean isDbQueueEnabled() {
        // Not available on MSSQL.
        ArtifactoryDbProperties dbProperties = ArtifactoryHome.get().getDBProperties();
        if (DbType.MSSQL == dbProperties.getDbType()) {
            log.debug("Debian DB queue is unavailable for {}", DbType.MSSQL);
            return false;
        }

        String queueType = ConstantValues.debianMetadataQueue.getString();
        return StringUtils.isNotBlank(queueType) && queueType.equals("db");
    }
}
