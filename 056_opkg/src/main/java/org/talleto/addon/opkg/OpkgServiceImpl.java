/*
 * Queues Opkg metadata calculation events and turns them into per-repository index runs. On a
 * non-primary HA node the events are sent to the primary; otherwise they go into a shared sorted
 * set. A single-permit semaphore lets only one runner drain that set at a time. A delayed runner
 * waits until no event has arrived for the quiet period, while a synchronous caller blocks for the
 * permit, runs one pass itself and then hands the permit to a delayed run that releases it.
 */
package org.talleto.addon.opkg;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.addon.dpkgcommon.cache.DpkgPackagesMetadataFsCache;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.ha.message.HaOpkgMessage;
import org.talleto.addon.ha.message.OpkgEventCalculationRestModel;
import org.talleto.addon.ha.workitem.HaOpkgMessageWorkItem;
import org.talleto.addon.opkg.cache.OpkgPackagesMetadataFsCache;
import org.talleto.addon.opkg.repo.OpkgLocalAdapter;
import org.talleto.addon.opkg.repo.OpkgWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.util.CollectionUtils;
import org.jalrenor.repomd.opkg.event.OpkgTrivialIndexEvent;
import org.jalrenor.repomd.opkg.indexer.OpkgTrivialMetadataIndexer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpkgServiceImpl implements OpkgService {

    private static final Logger log = LoggerFactory.getLogger(OpkgServiceImpl.class);

    // quiet period before calculating the metadata for new added Opkg packages
    private final long quietPeriodSecs;
    /**
     * Polling interval of the delayed runner, read once at construction like the quiet period.
     */
    private final long cycleSecs;
    private InternalRepositoryService repositoryService;
    private AddonsManager addonsManager;
    private ArtifactoryServersCommonService serversService;
    private DpkgPackagesMetadataFsCache fsCache;
    /**
     * Single permit: whoever holds it is the only one allowed to drain events. calculateMetadata
     * shows how it is taken and calculateOpkgMetadataInternal how it is given back.
     */
    private Semaphore calculationSemaphore;


    /**
     * Pending events shared between producers and the runner. Events that compare equal are kept
     * once, so a repeated change before the run adds no extra work.
     */
    private SortedSet<OpkgCalculationEvent> events;

    @Autowired
    public OpkgServiceImpl(InternalRepositoryService repositoryService,
            AddonsManager addonsManager,
            ArtifactoryServersCommonService serversService) {

        this.quietPeriodSecs = ConstantValues.opkgIndexQuietPeriodSecs.getLong();
        this.cycleSecs = ConstantValues.opkgIndexCycleSecs.getLong();
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
        this.serversService = serversService;
        this.calculationSemaphore = new Semaphore(1);
        //Synchronised sorted set to support natural order if events
        this.events = Collections.synchronizedSortedSet(new TreeSet<OpkgCalculationEvent>().descendingSet());

        // The metadata cache lives under the data directory in .cache/opkg, and this one instance
        // is given to every indexer the service creates.
        String opkgMetadataCacheDir = ArtifactoryHome.get().getDataDir().getPath() + "/.cache/opkg";
        this.fsCache = new OpkgPackagesMetadataFsCache(opkgMetadataCacheDir);
    }


    @Override
    public void artifactDeleted(VfsItem vfsItem) {
        log.debug("Opkg metadata calculation request after deletion of: {}", vfsItem.getRepoPath());
        // The cache entry is dropped before the repo check, so it is removed even when the repo no
        // longer has a local descriptor.
        forceCacheUpdate(vfsItem.getRepoPath());

        LocalRepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(vfsItem.getRepoKey());
        if (repoDescriptor == null) {
            return;
        }
        OpkgCalculationEvent calculationRequest = getIndexPathToCalculate(vfsItem.getRepoPath());
        // Deletion-triggered work always takes the asynchronous, quiet-period path. A null event
        // from a non-Opkg repo is skipped in calculateMetadata.
        calculateMetadata(calculationRequest, true);
    }

    @Override
    public void forceCacheUpdate(RepoPath repoPath) {
        // Cache keys are repoKey/path; for example, repo "ipk-local" and path "a/b" give
        // "ipk-local/a/b".
        fsCache.remove(repoPath.getRepoKey() + "/" + repoPath.getPath());
    }

    @Override
    public void recalculateEntireRepo(String repoKey, boolean async, boolean writeProps, String password) {
        // The password travels inside the event and is later handed to the signing setup in
        // generateIndexes.
        OpkgCalculationEvent calcEvent = OpkgCalculationEvent.indexEntireRepoEvent(repoKey, password);
        calculateMetadata(calcEvent, async);
    }

    @Override
    public void calculateMetadata(RepoPath repoPath, boolean async) {
        log.debug("Triggering Opkg metadata calculation after a change in: {}", repoPath);

        OpkgCalculationEvent event = getIndexPathToCalculate(repoPath);
        calculateMetadata(event, async);
    }

    private void calculateMetadata(OpkgCalculationEvent newEvent, boolean async) {
        if(newEvent != null) {
            calculateMetadata(Sets.newHashSet(newEvent), async);
        } else {
            log.debug("Received null calc event, skipping");
        }
    }

    @Override
    public void calculateMetadata(Set<OpkgCalculationEvent> newEvents, boolean async) {
        if (CollectionUtils.isNullOrEmpty(newEvents)) {
            return;
        }
        log.debug("Pushing delayed Opkg index calculation events to event queue.");
        HaCommonAddon haAddon = addonsManager.addonByType(HaCommonAddon.class);
        ArtifactoryServer runningHaPrimary = serversService.getRunningHaPrimary();
        //If HA and not primary - dispatch event to primary
        if (haAddon.isHaEnabled() && !haAddon.isPrimary() && runningHaPrimary != null) {
            try {
                log.debug("This node is not the primary - sending calculation events to primary node");
                // If sending fails, the events are only logged, not queued locally, so this node
                // does not index them.
                notify(newEvents, async, haAddon);
            } catch (Exception e) {
                log.error("Failed to send Opkg calculation message to server");
                log.debug("Failed to send Opkg calculation message to server", e);
            }
        } else {
            //If HA + primary or non-HA - execute the calculation event
            OpkgUtils.ensureValidEventTimestamp(newEvents);
            // The bean is looked up from the context instead of using this, so calls to
            // calculateOpkgMetadataInternal go through the bean on which its @Async annotation is
            // declared.
            OpkgService service = ContextHelper.get().beanForType(OpkgService.class);
            // Events are queued before the permit is tried. If another runner holds the permit,
            // that runner still sees these events on its next loop check.
            events.addAll(newEvents);
            if (async) {
                //Try and acquire for 0 milliseconds - i.e. just return what you got now
                if (!calculationSemaphore.tryAcquire()) {
                    //Someone else already acquired the semaphore and is responsible for calculating metadata
                    log.debug("Received repository Opkg metadata calculation request, but a calculation process is already" +
                            " running or scheduled to run.");
                    return;
                }
                //Acquired a permit, calculate
                service.calculateOpkgMetadataInternal(true);
            } else {
                try {
                    // Blocking here makes hasQueuedThreads true for a delayed runner that is in
                    // its quiet period, so that runner returns and frees the permit for this
                    // caller.
                    calculationSemaphore.acquire();
                    // This is called on this, so it runs in the current thread, ignores the quiet
                    // period and returns still holding the permit. The delayed run on the next
                    // line releases the permit and drains anything queued in the meantime.
                    calculateOpkgMetadataInternal(false);
                    service.calculateOpkgMetadataInternal(true);
                } catch (InterruptedException e) {
                    log.error("Failed to acquire semaphore.", e);
                    Thread.currentThread().interrupt();
                }
            }

        }

    }

    private void notify(Set<OpkgCalculationEvent> newEvents, boolean async, HaCommonAddon haAddon) {
        //Marshall to rest models for later serialization
        Set<OpkgEventCalculationRestModel> restEvents = newEvents.stream().map(OpkgEventCalculationRestModel::new).
                collect(
                        Collectors.toSet());
        HaOpkgMessage haMessage = new HaOpkgMessage(restEvents, async, haAddon.getCurrentMemberServerId());
        HaOpkgMessageWorkItem workItem = new HaOpkgMessageWorkItem(haMessage);
        haAddon.notifyAsync(workItem);
    }

    /**
     * Loops while there are pending Opkg metadata events, waiting in intervals for the quiet period to pass.
     * Collects the events, groups them by repo and calculates the metadata of each repo in turn.
     */
    @Override
    public void calculateOpkgMetadataInternal(boolean delayed) {
        try {
            log.debug("Checking for repository Opkg metadata calculation requests.");
            // The condition is re-checked after every pass, so events added while a batch was
            // being indexed are handled by the same runner.
            while (!events.isEmpty()) {
                // Example: with a 10-second quiet period, a newest event added 4.5 seconds ago
                // gives 4. That is below 10, so a delayed run sleeps for cycleSecs and looks
                // again.
                long secondsSinceLastAdded = OpkgUtils.getLatestAddedEventTime(events);
                log.debug("Checking if Opkg metadata recalculation can be scheduled.");
                if (secondsSinceLastAdded < quietPeriodSecs && delayed) {
                    log.debug("Opkg metadata calculation was not performed: quiet period '{}' is not over yet.",
                            secondsSinceLastAdded);
                    // There are new event(s) happened in the quiet period. Continue waiting.
                    //If someone wants to execute immediately - give up waiting and release semaphore
                    if (calculationSemaphore.hasQueuedThreads()) {
                        log.debug("Releasing Opkg calculation Semaphore. reason: none delayed request in queue");
                        return;
                    }
                    //Wait a while before re-examining
                    Thread.sleep(TimeUnit.SECONDS.toMillis(cycleSecs));
                } else {
                    //We can execute now
                    //no ongoing quiet period. Perform metadata calculation.
                    SortedSet<OpkgCalculationEvent> eventsImage = copyAndClearCalculationEvents();
                    // The set is swapped out under its lock before grouping, so producers can keep
                    // adding while indexing runs.
                    Multimap<String, OpkgCalculationEvent> eventsByRepoMap = collectByRepo(eventsImage);
                    for (Map.Entry<String, Collection<OpkgCalculationEvent>> repoEventsEntry: eventsByRepoMap.asMap().
                            entrySet()) {
                        String repoKey = repoEventsEntry.getKey();
                        // Repos are indexed one after another in this thread. A failure inside one
                        // repo's run is logged in executeEvents and does not stop the others.
                        generateIndexes(repoEventsEntry.getValue(), repoKey);
                    }
                    //A non-delayed run does a single pass and keeps the semaphore; the delayed run that follows
                    //releases it
                    if (!delayed) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            log.error("Error occurred while running Opkg metadata calculation invoker thread.", e);
        } catch (RuntimeException e){
            // Without this release a non-delayed run would keep the permit, because its caller's
            // follow-up delayed run is skipped when this exception propagates.
            if(!delayed){
                calculationSemaphore.release();
            }
            throw e;
        } finally {
            // This also covers the early return when a blocked caller is queued, and an
            // interruption during sleep.
            if(delayed){
                calculationSemaphore.release();
            }
        }
    }

    @Override
    public void generateIndexes(Collection<OpkgCalculationEvent> events, String repoKey) {
        // Null or empty input does nothing, which also guarantees that executeEvents receives at
        // least one event.
        if (CollectionUtils.notNullOrEmpty(events)) {
            OpkgWorkContext context = new OpkgWorkContext(repoKey);

            events.forEach(event -> DpkgUtils.updateSigningPassword(context, event.getPassphrase()));

            executeEvents(events, context);
        }
    }

    private void executeEvents(Collection<OpkgCalculationEvent> events, OpkgWorkContext context) {
        // Only the first event is inspected. That works because collectByRepo leaves a repo that
        // has a full-reindex event holding just that one event.
        boolean indexEntireRepo = events.iterator().next().isIndexEntireRepo();
        String repoKey = context.getRepoId();

        long start = System.currentTimeMillis();
        OpkgTrivialMetadataIndexer indexer = new OpkgTrivialMetadataIndexer(fsCache);
        try {
            log.info("Starting calculation of Opkg metadata for repo {}", repoKey);
            // The work context is switched to system mode for the indexer and reset in finally,
            // even when indexing throws.
            context.setSystem();
            if (indexEntireRepo) {
                // A full reindex passes null instead of an event array; otherwise each event's
                // path becomes one trivial index event.
                indexer.index(new OpkgLocalAdapter(context), null);
            } else {
                indexer.index(new OpkgLocalAdapter(context), createTrivialIndexEventsFromCalculationEvents(events));
            }
            log.info("Finished calculating Opkg metadata for repo {}, in {} ms.", repoKey,
                    System.currentTimeMillis() - start);
        } catch (Exception e) {
            log.error("Failed to calculate Opkg metadata for repo " + repoKey, e);
        } finally {
            context.unsetSystem();
        }
    }

    /**
     * Builds a calculation event for the folder of a changed item in a local Opkg repo.
     */
    private OpkgCalculationEvent getIndexPathToCalculate(RepoPath repoPath) {
        // Null is returned for repos that are missing or not Opkg, and callers skip a null event.
        if (isLocalOpkgRepo(repoPath.getRepoKey())) {
            return new OpkgCalculationEvent(repoPath.getRepoKey(), rootOrParentPath(repoPath), null, false);
        }
        //Not valid local opkg repo
        return null;
    }

    private String rootOrParentPath(RepoPath repoPath) {
        // A root path is used as it is; otherwise the parent folder is used, so a package at
        // a/b/x.ipk yields an event for a/b. An item with no parent falls back to its own path.
        return repoPath.isRoot() ? repoPath.getPath() :
                Optional.ofNullable(repoPath.getParent()).orElse(repoPath).getPath();
    }

    private OpkgTrivialIndexEvent[] createTrivialIndexEventsFromCalculationEvents(
            Collection<OpkgCalculationEvent> events) {
        return events.stream()
                .map(calcEvent -> new OpkgTrivialIndexEvent(calcEvent.getPath()))
                .toArray(OpkgTrivialIndexEvent[]::new);
    }

    /**
     * Distribute the event list by repo key. If a repo has a full reindex event then only that event is kept for it.
     */
    private Multimap<String, OpkgCalculationEvent> collectByRepo(SortedSet<OpkgCalculationEvent> temp) {
        // HashMultimap keeps each repo's values in a set, so equal events for the same repo
        // collapse to one.
        Multimap<String, OpkgCalculationEvent> result = HashMultimap.create();
        // If a repo has a full reindex event, only that one event is kept for that repo. Events of
        // other repos are kept.
        temp.forEach(calcEvent -> result.put(calcEvent.getRepoKey(), calcEvent));
        // This step runs after all events are placed, so a full-reindex event replaces everything
        // of its repo wherever it sits in the sorted order. Example: repo A with an a/b event and
        // a full reindex ends with only the full reindex.
        temp.stream().filter(OpkgCalculationEvent::isIndexEntireRepo)
                .forEach(entireRepoEvent -> result.replaceValues(entireRepoEvent.getRepoKey(),
                        Collections.singleton(entireRepoEvent)));
        return result;
    }

    // Ignore unexisting local repo
    private boolean isLocalOpkgRepo(String repoKey) {
        return OpkgUtils.isEnableOpkgSupport(repositoryService.localRepoDescriptorByKey(repoKey));
    }

    private SortedSet<OpkgCalculationEvent> copyAndClearCalculationEvents() {
        SortedSet<OpkgCalculationEvent> eventsImage;
        // The caller gets a copy in the same descending order, and the shared set is emptied
        // under its lock.
        synchronized (events) {
            // Copying and clearing in one synchronized block means an event added concurrently
            // lands either in this copy or in the emptied set, never in neither.
            eventsImage = new TreeSet<>(events);
            events.clear();
        }
        return eventsImage;
    }
}
