/*
 * Keeps replication in step with the central configuration and routes replication events. Each
 * reload clears stored errors and event cursors for local replications that were removed or
 * stopped syncing deletes or properties, then reschedules replication tasks. It also applies the
 * new configuration to the push event queues and, with an HA license, to the event-based remote
 * replication manager. Outside HA, only one local replication per repository is applied. It builds
 * push event items stamped with this host's id, validates repositories and targets, and forwards
 * channel and inbound-event calls to the manager, which exists only after init has run.
 */
package org.talleto.addon.replication.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfoResolver;
import org.talleto.addon.replication.core.context.server.TargetServerUrlResolver;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.PushReplicationRequestExecutor;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueueItem;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueues;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.RepoRequests;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.schedule.TaskService;
import org.talleto.security.access.AccessService;
import org.talleto.spring.InternalContextHelper;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.event.service.NodeEventCursorService;
import org.talleto.version.ArtifactoryVersion;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds two pieces of lifecycle state: the push event queues, created on the first reload, and the
 * remote replication manager, created in init. Most other methods forward to one of them.
 */
@Service
@Reloadable(beanClass = InternalReplicationService.class, initAfter = {InternalRepositoryService.class, TaskService.class},
        listenOn = {CentralConfigKey.remoteReplications, CentralConfigKey.localReplications,
                CentralConfigKey.localRepositoriesMap, CentralConfigKey.replicationsConfig,
                CentralConfigKey.virtualRepositoriesMap, CentralConfigKey.remoteRepositoriesMap,
                CentralConfigKey.singleReplicationPerRepoMap})
public class ReplicationServiceImpl implements InternalReplicationService {
    private static final Logger log = LoggerFactory.getLogger(ReplicationServiceImpl.class);

    private CentralConfigService centralConfig;
    private InternalRepositoryService repositoryService;
    private AddonsManager addonsManager;
    private ReplicationErrorsService errorsService;
    private NodeEventCursorService nodeEventCursorService;
    // Builds the remote replication manager on demand. It is called once, from init, so no manager
    // exists before init.
    private final Supplier<EventBasedRemoteReplicationManager> replicationChannelManagerFactory;

    // Null until the first reload or license-loaded callback creates it. A reload after that
    // reuses the same queues and only reapplies the configuration.
    private PushReplicationEventQueues localEventQueues;
    private EventBasedRemoteReplicationManager replicationChannelManager;

    // Task and access services are used here only to build the manager factory. They are not kept
    // as fields.
    @Autowired
    public ReplicationServiceImpl(CentralConfigService centralConfig, InternalRepositoryService repositoryService, AddonsManager addonsManager,
            TaskService taskService, AccessService accessService, ReplicationErrorsService errorsService, NodeEventCursorService nodeEventCursorService) {
        this(centralConfig, repositoryService, addonsManager, errorsService, nodeEventCursorService, getRemoteReplicationManagerFactory(addonsManager, taskService, accessService));
    }

    // Takes the manager factory directly, so a caller in this package can supply any manager
    // supplier without going through the addons manager.
    ReplicationServiceImpl(CentralConfigService centralConfig, InternalRepositoryService repositoryService, AddonsManager addonsManager,
            ReplicationErrorsService errorsService, NodeEventCursorService nodeEventCursorService,
            Supplier<EventBasedRemoteReplicationManager> replicationChannelManagerFactory) {
        this.centralConfig = centralConfig;
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
        this.errorsService = errorsService;
        this.nodeEventCursorService = nodeEventCursorService;
        this.replicationChannelManagerFactory = replicationChannelManagerFactory;
    }

    // Epoch millis of the last logged warning about blocked pull replications. Zero means none has
    // been logged, so the first block is always logged.
    private long lastBlockedPullReplicationMessageTime = 0;

    @Override
    public void init() {
        // Every call that goes to replicationChannelManager depends on this having run first.
        replicationChannelManager = replicationChannelManagerFactory.get();
    }

    @Override
    public void onLicenseLoaded() {
        // Passing a null old descriptor makes reload act as a first load. Cleanup is skipped, and
        // the handler unschedules before it reschedules.
        reload(null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void reload(@Nullable CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        // Created lazily, so the queues and their state survive later reloads.
        if (localEventQueues == null) {
            localEventQueues = new PushReplicationEventQueues();
        }
        CentralConfigDescriptor newDescriptor = centralConfig.getDescriptor();
        CentralConfigDescriptor possiblyFilteredDescriptor = newDescriptor;
        // Cleanup compares against the full, unfiltered new descriptor, so a replication that the
        // single-per-repo filter hides is not treated as deleted.
        handleReplicationChanges(oldDescriptor, newDescriptor);

        // Example: three local replications are configured and the single-per-repo map yields two.
        // The filtered descriptor then has two, the size check logs the warning, and the two are
        // scheduled and queued.
        if (!addonsManager.isHaLicensed()) {
            // If in non-HA mode, the old "one local-replication per repo" mode is still relevant
            CentralConfigDescriptor filteredDescriptor = filterToSingleLocalReplicationPerRepo(newDescriptor);
            if (hasMultiPushReplications(newDescriptor, filteredDescriptor)) {
                log.warn("Multi Push Replication Feature is available only for artifactory with High availability License");
            }
            possiblyFilteredDescriptor = filteredDescriptor;
        }
        ReplicationDescriptorHandler handler = new ReplicationDescriptorHandler(possiblyFilteredDescriptor, oldDescriptor);
        // With no previous descriptor, unschedule runs before reschedule, so scheduling starts
        // from nothing.
        if (oldDescriptor == null) {
            handler.unschedule();
        }
        handler.reschedule();

        // The queues get the possibly filtered descriptor, so outside HA only the retained
        // replication per repository gets a queue configuration.
        localEventQueues.applyNewConfiguration(possiblyFilteredDescriptor);
        // The manager gets the unfiltered new descriptor, because filtering happens only outside
        // HA.
        if (addonsManager.isHaLicensed()) {
            // Remote replications are handled here only in HA mode
            replicationChannelManager.reload(newDescriptor, oldDescriptor);
        }
    }

    // Cleans up only stored state, meaning errors and event cursors, for replications that
    // changed. Scheduling is left to reload.
    void handleReplicationChanges(@Nullable CentralConfigDescriptor oldDescriptor, CentralConfigDescriptor newDescriptor) {
        if (oldDescriptor == null) {
            log.debug("There is no previous config descriptor configured, skipping cleanup");
            return;
        }
        List<LocalReplicationDescriptor> oldReplications = oldDescriptor.getLocalReplications();
        // If nothing was configured before, nothing can have been removed or narrowed, so
        // additions alone need no cleanup.
        if (oldReplications.isEmpty()) {
            log.debug("There are no previous replications configured, skipping cleanup");
            return;
        }
        List<LocalReplicationDescriptor> newReplications = newDescriptor.getLocalReplications();
        // Compares as sets, so order and duplicates are ignored. [r1, r2] against [r2, r1] counts
        // as unchanged, and equality rests on the descriptor's equals.
        if (new HashSet<>(oldReplications).equals(new HashSet<>(newReplications))) {
            log.debug("No change has been detected in replication configuration, skipping cleanup");
            return;
        }
        // Only old replications are visited. A replication that exists only in the new list gets
        // no cleanup.
        doReplicationChanges(oldReplications, newReplications);
    }

    private void doReplicationChanges(List<LocalReplicationDescriptor> oldReplications,
            List<LocalReplicationDescriptor> newReplications) {
        for (LocalReplicationDescriptor oldReplication : oldReplications) {
            // Matched by replication key. A key that is missing from the new list counts as a
            // deletion, even if the same repository still has another replication.
            LocalReplicationDescriptor newReplication = getReplicationDescriptor(newReplications, oldReplication.getReplicationKey());

            if (newReplication == null) {
                // Replication deleted: no longer exists on new descriptor
                handleReplicationDeleted(oldReplication);
                continue;
            }

            // Each handler acts only when a sync flag goes from true to false. Going from false to
            // true leaves stored errors untouched.
            handleSyncDeletesChange(oldReplication, newReplication);
            handleSyncPropsChange(oldReplication, newReplication);
        }
    }

    private void handleSyncPropsChange(LocalReplicationDescriptor oldReplication, LocalReplicationDescriptor newReplication) {
        if (oldReplication.isSyncProperties() && !newReplication.isSyncProperties()) {
            String replicationKey = oldReplication.getReplicationKey();
            log.info("Replication with key: [{}] changed to not sync properties", replicationKey);
            // Property-change errors are dropped because properties will no longer be replicated
            // for this key. Errors of other event types stay.
            errorsService.deleteAllByKeyAndType(replicationKey, ReplicationEventType.PROPERTY_CHANGE);
        }
    }

    private void handleSyncDeletesChange(LocalReplicationDescriptor oldReplication, LocalReplicationDescriptor newReplication) {
        if (oldReplication.isSyncDeletes() && !newReplication.isSyncDeletes()) {
            String replicationKey = oldReplication.getReplicationKey();
            log.info("Replication with key: [{}] changed to not sync deletes", replicationKey);
            // Only DELETE errors are removed. Errors for deploys, mkdirs and property changes of
            // the same key are kept.
            errorsService.deleteAllByKeyAndType(replicationKey, ReplicationEventType.DELETE);
        }
    }

    private void handleReplicationDeleted(LocalReplicationDescriptor replicationDescriptor) {
        log.info("Detected deletion of replication key [{}] (due to deletion or URL change)", replicationDescriptor.getReplicationKey());
        // Removes every stored error for the key, whatever its event type.
        errorsService.deleteAllByKey(replicationDescriptor.getReplicationKey());
        // Both cursors are named from the repository key and the target URL, with the suffixes
        // ".events" and ".stats". Both are deleted so the cursor state of the removed replication
        // does not stay behind.
        nodeEventCursorService.deleteCursor(ReplicationCursorUtils.getCursorName(replicationDescriptor.getRepoKey(), replicationDescriptor.getUrl(), ".events"));
        nodeEventCursorService.deleteCursor(ReplicationCursorUtils.getCursorName(replicationDescriptor.getRepoKey(), replicationDescriptor.getUrl(), ".stats"));
    }

    // Linear scan that returns the first descriptor with an equal key, or null. An exact,
    // case-sensitive string match is required.
    @Nullable
    private LocalReplicationDescriptor getReplicationDescriptor(List<LocalReplicationDescriptor> replicationDescriptors,
            String replicationKey) {
        for (LocalReplicationDescriptor descriptor : replicationDescriptors) {
            if (descriptor.getReplicationKey().equals(replicationKey)) {
                return descriptor;
            }
        }
        return null;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasMultiPushReplications(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor filteredDescriptor) {
        boolean hasMultiPushReplications = false;
        List<LocalReplicationDescriptor> origLocalReplications = newDescriptor.getLocalReplications();
        // The filter can only drop entries, so a smaller filtered list means at least one
        // repository had more than one local replication.
        if (origLocalReplications.size() > filteredDescriptor.getLocalReplications().size()) {
            hasMultiPushReplications = true;
        }
        return hasMultiPushReplications;
    }

    // The result is a fresh mutable descriptor from the config service, not a copy of
    // newDescriptor. Only its local replications are replaced, with the values of the
    // single-per-repo map.
    private CentralConfigDescriptor filterToSingleLocalReplicationPerRepo(CentralConfigDescriptor newDescriptor) {
        // Keeps only a single local replication per source repo
        ArrayList<LocalReplicationDescriptor> filteredLocalReplications = new ArrayList<>(newDescriptor.getSingleReplicationPerRepoMap().values());
        MutableCentralConfigDescriptor mutableCentralConfigDescriptor = centralConfig.getMutableDescriptor();
        mutableCentralConfigDescriptor.setLocalReplications(filteredLocalReplications);
        return mutableCentralConfigDescriptor;
    }

    @Override
    public void destroy() {
        // A handler built with no descriptors is used only to unschedule replication tasks before
        // the queues and the manager are shut down.
        new ReplicationDescriptorHandler(null, null).unschedule();
        localEventQueues.shutdownQueue();
        replicationChannelManager.destroy();
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
    }

    @Override
    public PushReplicationEventQueueItem createLocalReplicationDeploymentEvent(RepoPath repoPath, boolean isFile) {
        // The four factory methods differ only in the event type and the
        // PushReplicationEventQueueItem factory they use. Each builds its context from the current
        // request's origin headers, through eventContext.
        return PushReplicationEventQueueItem.deploy(eventContext(repoPath, ReplicationEventType.DEPLOY), isFile);
    }

    @Override
    public PushReplicationEventQueueItem createLocalReplicationMkDirEvent(RepoPath repoPath, boolean isFile) {
        return PushReplicationEventQueueItem.mkDir(eventContext(repoPath, ReplicationEventType.MKDIR), isFile);
    }


    @Override
    public PushReplicationEventQueueItem createLocalReplicationDeleteEvent(RepoPath repoPath, boolean isFile) {
        return PushReplicationEventQueueItem.delete(eventContext(repoPath, ReplicationEventType.DELETE), isFile);
    }

    @Override
    public PushReplicationEventQueueItem createLocalReplicationPropertiesChangeEvent(RepoPath repoPath, boolean isFile) {
        return PushReplicationEventQueueItem.propertyChange(eventContext(repoPath, ReplicationEventType.PROPERTY_CHANGE), isFile);
    }

    @Override
    public void offerLocalReplicationEvent(PushReplicationEventQueueItem event) {
        // Local push events go to the shared queues, which need an earlier reload to exist.
        localEventQueues.offerEvent(event);
    }

    // Directory events are dropped unless they are property changes. For example, a folder DEPLOY
    // or MKDIR never reaches the manager.
    @Override
    public void offerRemoteReplicationEvent(PushReplicationEventQueueItem event) {
        // Remote replication only handles file events and property changes
        if (event.getIsFile() || event.getEventType() == ReplicationEventType.PROPERTY_CHANGE) {
            replicationChannelManager.addLocalArtifactChangeEventToQueue(event);
            // The event is queued first, and a work item carrying only the repo key then triggers
            // processing. The call goes through the context-managed bean for the service
            // interface, not a direct self-call.
            ContextHelper.get().beanForType(InternalReplicationService.class).offerRemoteReplicationEventInternal(new ReplicationRepoWorkItem(event.getRepoKey()));
        }
    }

    @Override
    public void offerRemoteReplicationEventInternal(ReplicationRepoWorkItem repoKeyItem) {
        // Processes the pending local change events for this repository key.
        replicationChannelManager.handleLocalBinaryChangeEvents(repoKeyItem.getRepoKey());
    }

    @Override
    public boolean isSubscribedToReplicationChannel(String repoKey) {
        return replicationChannelManager.isSubscribedToReplicationChannel(repoKey);
    }

    @Override
    public void validateTargetIsDifferentInstance(ReplicationContext<? extends ReplicationBaseSettings> context) throws IOException {
        // Sets the application context on the caller's context before URL resolution runs, and the
        // target info lookup comes after that.
        context.artifactoryContext = InternalContextHelper.get();
        TargetServerUrlResolver.resolveSettingsUrl(context);
        TargetServerInfoResolver.resolveTargetInfo(context);
    }

    // Same preparation as the method above, but it resolves target license information. The
    // replication count and the optional repository descriptor are passed through unchanged.
    @Override
    public void validateTargetLicense(
            ReplicationContext<? extends ReplicationBaseSettings> context,
            int numOfReplication,
            @Nullable RealRepoDescriptor repoDescriptor) throws IOException {
        context.artifactoryContext = InternalContextHelper.get();
        TargetServerUrlResolver.resolveSettingsUrl(context);
        TargetServerInfoResolver.resolveTargetLicenseInfo(context, numOfReplication, repoDescriptor);
    }

    @Override
    public void validateRepoDescriptorForReplication(RealRepoDescriptor descriptor, RepoPath replicationPath) {
        String key = descriptor.getKey();
        // Every non-local descriptor is cast to a remote descriptor, so callers must pass only
        // local or remote real repositories.
        if (!descriptor.isLocal()) {
            RemoteRepoDescriptor remoteDescriptor = (RemoteRepoDescriptor) descriptor;
            RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(key);
            // Offline is checked twice: once on the configured descriptor, then on the live
            // repository if one exists for the key. A null live repository skips the second check.
            if (remoteDescriptor.isOffline()) {
                throw new IllegalArgumentException("Can't replicate folder from '" + key + "' as it's offline.");
            }
            if (remoteRepo != null && remoteRepo.isOffline()) {
                throw new IllegalArgumentException("Can't replicate folder from '" + key + "' as it's offline.");
            }
            if (!remoteDescriptor.isStoreArtifactsLocally()) {
                throw new IllegalArgumentException("Can't replicate folder from '" + key + "' as it doesn't store artifacts locally.");
            }
        }
        // This check, and the path check after it, apply to local and remote repositories alike.
        if (descriptor.isBlackedOut()) {
            throw new IllegalArgumentException("Can't replicate folder from '" + key + "' as it's blacked out.");
        }
        // Rejects paths the repository does not accept, so a path excluded by the repository's
        // rules cannot be replicated.
        if (!repositoryService.isLocalOrCachedRepoPathAccepted(replicationPath)) {
            throw new IllegalArgumentException(
                    "Can't replicate folder '" + replicationPath.getPath() + "' from '" + key + "' as it's been rejected.");
        }
    }

    @Override
    public void initLocalReplicationContext(ReplicationContext<PushReplicationSettings> context) throws IOException {
        // Runs before the count, executor and license lookup, because the target URL must be
        // resolved first.
        TargetServerUrlResolver.resolveSettingsUrl(context);
        int numOfReplication = numOfReplication(context);
        // The executor wraps the context settings. The target license lookup that follows gets a
        // null repository descriptor.
        context.requestExecutor = new PushReplicationRequestExecutor(context.settings);
        TargetServerInfoResolver.resolveTargetLicenseInfo(context, numOfReplication, null);
    }

    @Override
    public boolean initQueue(String repoKey, String urlTarget) {
        // Returns the queues' answer on whether a queue for this repository and target URL was set
        // up.
        return localEventQueues.initQueue(repoKey, urlTarget);
    }

    @Override
    public boolean isReplicationExists(String repoKey, String urlTarget) {
        return localEventQueues.checkIfExists(repoKey, urlTarget);
    }

    // Returns 0 when the settings are null. Otherwise it counts active local replications of the
    // settings' repository through context.artifactoryContext, which must already be set, because
    // initLocalReplicationContext does not set it.
    private int numOfReplication(ReplicationContext<PushReplicationSettings> context) {
        int numOfReplication = 0;
        if (context.settings != null) {
            String repoKey = context.settings.getRepoPath().getRepoKey();
            numOfReplication = context.artifactoryContext.getCentralConfig()
                    .getDescriptor()
                    .getTotalNumOfActiveLocalReplication(repoKey);
        }
        return numOfReplication;
    }

    @Override
    public boolean shouldReplicate(RepoPath repoPath, ReplicationTargetInfo targetInfo, ReplicationEventType type) {
        // Defers entirely to user plugin rules on whether this path, target and event type may
        // replicate.
        return ReplicationUtils.isAllowedByUserPlugin(repoPath, targetInfo, type);
    }

    private PushOperationContext eventContext(RepoPath repoPath, ReplicationEventType eventType) {
        // The set is changed in place below, so it must be mutable.
        Set<String> originatedHeaders = RepoRequests.getOriginatedHeaders();

        // Add own host id as an origin
        HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
        String hostId = haCommonAddon.getHostId();
        // Adding this host's id lets a target that forwards the event back be recognized as a loop
        // by eventOriginatedFromTargetServer.
        originatedHeaders.add(hostId);

        ReplicationTaskInfo replicationTaskInfo = new ReplicationTaskInfo(eventType, repoPath, -1, false);
        // Every context built here uses the event-based push strategy.
        return new PushOperationContext(replicationTaskInfo, repoPath, originatedHeaders, PushReplicationStrategy.EVENT_BASED);
    }

    @Override
    public boolean eventOriginatedFromTargetServer(PushReplicationEventQueueItem queueItem,
            ReplicationContext<PushReplicationSettings> context) {
        Set<String> originatedHeaders = queueItem.context().originatedHeaders;
        // True only when the event's origins include the target's id. Example: origins {A, B} and
        // target B means the event is refused, while target C lets it be queued. Null origins
        // never refuse.
        if (originatedHeaders != null && originatedHeaders.contains(context.target.id)) {
            PushOperationContext queueContext = queueItem.context();
            log.debug("Refusing to queue replication event for '{}': the target server '{}' is equal to one of the origin '{}' of this event.",
                    queueContext.repoPath,
                    context.target.id,
                    queueContext.originatedHeaders);
            return true;
        }
        return false;
    }

    @Override
    public void releaseAllReposSubscribers() {
        replicationChannelManager.releaseAllReposSubscribers();
    }

    @Override
    public void handlePropagatedRemoteReplicationEvents(String originNode, ReplicationEventQueueWorkItem events) {
        // The origin node argument is not passed on. Only the events reach the manager.
        replicationChannelManager.handleOtherNodesBinaryChangeEvents(events);
    }

    @Override
    public List<String> getNodeChannels(ChannelType channelType) {
        return replicationChannelManager.getNodeChannels(channelType);
    }

    @Override
    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        return replicationChannelManager.getRemoteRepoSubscribers(repoKey);
    }

    @Override
    public void putInboundReplicationEvents(ReplicationEventQueueWorkItem eventsQueueItem) {
        // Inbound events are queued here, and putInboundReplicationEventsInternal later processes
        // them by repo key.
        replicationChannelManager.addInboundBinaryChangeEventToQueue(eventsQueueItem);
    }

    @Override
    public void putInboundReplicationEventsInternal(ReplicationRepoWorkItem repoWorkItem) {
        replicationChannelManager.handleInboundStreamEvents(repoWorkItem.getRepoKey());
    }

    @Override
    public void submitInboundReplicationEventsInternal(ReplicationEventQueueWorkItem events) {
        log.debug("Submitting to executor of repo {} {} events", events.getRepoKey(), events.getEvents().size());
        // Hands the whole batch to the manager's per-repository executor, as the debug message
        // describes.
        replicationChannelManager.submit(events);
    }

    @Override
    public ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode,
            String requestOrigin,
            ArtifactoryVersion artifactoryVersion) {
        // The original key is kept here for the existence check and the messages, even after the
        // model's key gets a suffix below.
        String repoKey = replicationOwnerModel.getRepoKey();
        // Unknown repositories are rejected with a not-found error before any channel-type checks
        // run.
        if (!repositoryService.getAllRepoKeys().contains(repoKey)) {
            throw new NotFoundException("Repository " + repoKey + " doesn't exist");
        }
        if (replicationOwnerModel.retrieveChannelType().isOutboundStream()) {
            if (repositoryService.remoteRepoDescriptorByKey(repoKey) != null) {
                // Outbound channels for a remote repository are bound to its cache. For example,
                // "maven-remote" becomes "maven-remote-cache" on the model.
                replicationOwnerModel.setRepoKey(repoKey + "-cache");
            }
            // The global block applies only to outbound stream channels. Other channel types go
            // straight to the manager.
            if (centralConfig.getDescriptor().getReplicationsConfig().isBlockPullReplications()) {
                String message = "Can't establish outbound pull replication channel for repository " +
                        repoKey + "- pull replications are globally blocked";
                // add a 1 hour gap between messages
                long currentTimeMillis = System.currentTimeMillis();
                // Throttles the warning to at most one per hour. With the last log at time T, a
                // request at T plus 30 minutes is not logged, but it is still rejected.
                if (lastBlockedPullReplicationMessageTime + TimeUnit.HOURS.toMillis(1) < currentTimeMillis) {
                    lastBlockedPullReplicationMessageTime = currentTimeMillis;
                    log.warn(message);
                }
                // Thrown on every blocked request, whether or not the warning was logged.
                throw new BadRequestException(message);
            }
        }
        return replicationChannelManager.establishReplicationChannel(replicationOwnerModel, targetNode, requestOrigin, artifactoryVersion);
    }

    @Override
    public void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {
        replicationChannelManager.removeReplicationChannel(replicationOwnerModel);
    }

    // Returns the live queues, or null before the first reload.
    public PushReplicationEventQueues getLocalEventQueues() {
        return localEventQueues;
    }

    // The HA addon is looked up once, when the service is constructed. The service id is read only
    // when the supplier runs, which happens in init.
    private static Supplier<EventBasedRemoteReplicationManager> getRemoteReplicationManagerFactory(AddonsManager addonsManager, TaskService taskService, AccessService accessService) {
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        return () -> new EventBasedRemoteReplicationManager(haAddon, taskService, accessService.getArtifactoryServiceId().getFormattedName());
    }
}
