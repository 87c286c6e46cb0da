/*
 * Implements the replication addon on top of an internal replication service, the repository and
 * properties services, central configuration and replication monitoring, all injected through the
 * constructor. It runs push and pull replications directly, schedules manual replication tasks,
 * and checks targets and licenses before replication is configured. It rebuilds per-repository and
 * per-target replication status from the status properties that replication leaves on the
 * repository root. It queues local change events on the current storage session so they can be
 * replicated. It also reads and edits the global switches that block push or pull replication, and
 * deletes stale status properties after a configuration change.
 */
package org.talleto.addon.replication.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import lombok.Data;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.RemoteReplicationSettingsBuilder;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationType;
import org.talleto.addon.replication.core.context.RemoteReplicationRequestExecutor;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.monitoring.ReplicationMonitoringService;
import org.talleto.addon.replication.core.push.PushReplicationRequestExecutor;
import org.talleto.addon.replication.core.push.PushReplicator;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueueItem;
import org.talleto.addon.replication.core.push.incremental.PushReplicationStateManager;
import org.talleto.addon.replication.core.push.strategy.PushStrategy;
import org.talleto.addon.replication.core.remote.RemoteReplicator;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.replication.ReplicationJobInfo;
import org.talleto.api.rest.replication.ReplicationStatus;
import org.talleto.api.rest.replication.ReplicationStatusType;
import org.talleto.api.rest.replication.ReplicationTarget;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.GlobalReplicationsConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.md.Properties;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.replication.PushReplicationJob;
import org.talleto.repo.replication.RemoteReplicationJob;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.schedule.TaskService;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.fs.session.StorageSession;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.InternalStringUtils;
import org.talleto.version.ArtifactoryVersion;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReplicationAddonImpl implements ReplicationAddon {

    private static final Logger log = LoggerFactory.getLogger(ReplicationAddonImpl.class);

    /**
     * Prefix shared by every replication status property key. Status lookup matches keys that
     * start with it. Cleanup builds full keys as prefix + repoKey + an optional target part +
     * ".started", ".finished" or ".result".
     */
    private static final String ARTIFACTORY_REPLICATION_PROP_KEY = "artifactory.replication.";

    /**
     * Collaborators are set once by the Spring-autowired constructor and never reassigned. Some
     * methods still read configuration through ContextHelper or InternalContextHelper instead of
     * configService.
     */
    private PropertiesService propsService;
    private InternalRepositoryService repositoryService;
    private InternalReplicationService replicationService;
    private CentralConfigService configService;
    private AddonsManager addonsManager;
    private ReplicationMonitoringService monitoringService;

    @Autowired
    public ReplicationAddonImpl(PropertiesService propsService, InternalRepositoryService repositoryService,
            InternalReplicationService replicationService, CentralConfigService configService,
            AddonsManager addonsManager, ReplicationMonitoringService monitoringService) {
        this.propsService = propsService;
        this.repositoryService = repositoryService;
        this.replicationService = replicationService;
        this.configService = configService;
        this.addonsManager = addonsManager;
        this.monitoringService = monitoringService;
    }

    public boolean isDefault() {
        return false;
    }

    /**
     * Runs a pull replication synchronously in the calling thread, with null as the replicator's
     * second argument, and returns the replicator's own status holder.
     */
    public BasicStatusHolder performRemoteReplication(RemoteReplicationSettings settings) {
        return new RemoteReplicator(settings, null).replicate();
    }

    /**
     * Runs a push replication synchronously and returns only the statusHolder field of the result
     * object that the replicator produces.
     */
    public BasicStatusHolder performLocalReplication(PushReplicationSettings settings) {
        return new PushReplicator().replicate(settings).statusHolder;
    }

    public void scheduleImmediateLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        scheduleImmediateReplicationTask(replicationDescriptor, statusHolder);
    }

    /**
     * Forces a full tree push for the next run by storing TREE as the forced strategy before the
     * task is scheduled, so the task finds it when it starts.
     */
    public void scheduleImmediateFullTreeLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        //Setting TREE strategy to force full tree copy
        setPushStrategy(replicationDescriptor, PushStrategy.TREE);
        // A separate state manager for the same descriptor is loaded here; it is used only to
        // clear the forced strategy again when scheduling fails.
        PushReplicationStateManager replicationDetails = getReplicationState(replicationDescriptor);

        try {
            //Schedule async replication task to start
            scheduleImmediateReplicationTask(replicationDescriptor, statusHolder);
            //Reset strategy if hasErrors
            if (statusHolder.hasErrors()) {
                replicationDetails.getAndResetForcedStrategy();
            }
        } catch (Exception ex) {
            // The forced strategy is also cleared when scheduling throws, then the same exception
            // is rethrown. Java's precise rethrow lets only unchecked exceptions escape here, so
            // the method needs no throws clause.
            replicationDetails.getAndResetForcedStrategy();
            throw ex;
        }
    }

    public void setPushStrategy(LocalReplicationDescriptor replicationDescriptor, String strategy) {
        // Converts the strategy name with PushStrategy.fromString, then stores the value through
        // the private overload.
        PushStrategy value = PushStrategy.fromString(strategy);
        setPushStrategy(replicationDescriptor, value);
    }

    /**
     * Loads a fresh state manager for the descriptor on each call and sets the value as its tree
     * replication strategy.
     */
    private void setPushStrategy(LocalReplicationDescriptor replicationDescriptor, PushStrategy value) {
        PushReplicationStateManager replicationDetails = getReplicationState(replicationDescriptor);
        replicationDetails.setTreeReplicationStrategy(value);
    }

    public void scheduleImmediateRemoteReplicationTask(RemoteReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        scheduleImmediateReplicationTask(replicationDescriptor, statusHolder);
    }

    @Nonnull
    public ReplicationStatus getReplicationStatus(RepoPath repoPath) {
        // targetRepositories holds the older per-repository-name view (key is the last path
        // element of a target), while targets holds one ReplicationTarget per full target path.
        // updateReplicationStatuses fills both from the same properties.
        Map<String, ReplicationStatus> targetRepositories = Maps.newHashMap();
        List<ReplicationTarget> targets = Lists.newLinkedList();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoPath.getRepoKey());
        // For a remote repository, status is read from its cache repository, whose key is the
        // remote key plus "-cache"; for example "jcenter" becomes "jcenter-cache" with the same
        // path.
        if (remoteRepo != null) {
            repoPath = RepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        }
        // A path with no properties at all is reported as NEVER_RUN at once, with no end time and
        // no per-target detail.
        if (!propsService.hasProperties(repoPath)) {
            return new ReplicationStatus(ReplicationStatusType.NEVER_RUN, null);
        }
        Properties properties = propsService.getProperties(repoPath);
        String multiResult = null;
        // Configured replication target keys for the repo are gathered once, then matched against
        // each property in the loop below.
        List<String> replicationTargetRepos = getReplicationTargets(repoPath);
        Set<Map.Entry<String, String>> entries = properties.entries();
        // iterate the properties and find the ones we need
        for (Map.Entry<String, String> entry : entries) {
            updateReplicationStatuses(targetRepositories, replicationTargetRepos, entry, targets);
            // accumulate error results in case of multi replication scenarios
            if (entry.getKey().startsWith(ARTIFACTORY_REPLICATION_PROP_KEY) &&
                    entry.getKey().endsWith(".result") &&
                    entry.getValue().equals(ReplicationStatusType.ERROR.getId())) {
                multiResult = ReplicationStatusType.PARTIAL_FAILURE.getId();
            }
        }
        // Each value comes from the first matching replication property in the set's iteration
        // order. With several targets, which target's value is used depends on that order.
        String startTime = getReplicationPropertyValue(entries, ".started");
        String endTime = getReplicationPropertyValue(entries, ".finished");
        String result = getReplicationPropertyValue(entries, ".result");
        // In case there is a problem in some of the replications, set the partial error
        if (result != null && multiResult != null && result.equals(ReplicationStatusType.OK.getId())
                && multiResult.equals(ReplicationStatusType.PARTIAL_FAILURE.getId())) {
            result = multiResult;
        }

        boolean validStartTime = StringUtils.isNotBlank(startTime);
        boolean validEndTime = StringUtils.isNotBlank(endTime);
        ReplicationStatusType status;
        String endIso = null;

        // Decision table: start and end present gives INCOMPLETE when start > end (for example
        // started 2000, finished 1500), otherwise the type looked up from result. Start only gives
        // INCOMPLETE. End only gives INCONSISTENT. Neither gives NEVER_RUN.
        if (validStartTime) {
            Long startLong = Long.valueOf(startTime);
            if (validEndTime) {
                // The end time is parsed as a double and truncated to a long, while the start time
                // must be a plain long. A non-numeric start value throws NumberFormatException.
                Long endLong = Double.valueOf(endTime).longValue();
                endIso = RestUtils.toIsoDateString(endLong);
                if (startLong > endLong) {
                    status = ReplicationStatusType.INCOMPLETE;
                } else {
                    status = ReplicationStatusType.findTypeById(result);
                }
            } else {
                status = ReplicationStatusType.INCOMPLETE;
            }
        } else if (validEndTime) {
            Long endLong = Long.valueOf(endTime);
            endIso = RestUtils.toIsoDateString(endLong);
            status = ReplicationStatusType.INCONSISTENT;
        } else {
            status = ReplicationStatusType.NEVER_RUN;
        }

        // Per-target detail is attached only when at least one configured target matched a status
        // property. Otherwise the shorter constructor carries just the overall status and end
        // time.
        if (targets.isEmpty()) {
            return new ReplicationStatus(status, endIso);
        }
        return new ReplicationStatus(status, endIso, targetRepositories, targets);
    }

    /**
     * Checks only that some repository with the path's repo key exists; the path itself is not
     * looked up.
     */
    public boolean isRepoExistInCache(RepoPath repoPath) {
        return repositoryService.repositoryByKey(repoPath.getRepoKey()) != null;
    }

    /**
     * For one property entry, updates every configured target whose short name the key ends with.
     * ".finished" entries set the last-completed time and ".result" entries set the status, both
     * on the ReplicationTarget list and on the name-keyed map.
     */
    private void updateReplicationStatuses(Map<String, ReplicationStatus> targetRepositories,
                                           List<String> replicationTargetRepos,
                                           Map.Entry<String, String> entry,
                                           List<ReplicationTarget> targets) {

        if (entry.getKey().startsWith(ARTIFACTORY_REPLICATION_PROP_KEY)) {
            replicationTargetRepos.stream().forEach(fullRepoPath -> {
                // repoName is the last path element of the target key. Targets whose last element
                // is blank are skipped entirely.
                String repoName = PathUtils.getLastPathElement(fullRepoPath);
                if (!StringUtils.isBlank(repoName)) {
                    // A new target object is built on every pass but added to the list only when
                    // no target with this full path exists yet. Otherwise the existing entry is
                    // updated in place, so each full path appears once.
                    ReplicationTarget newReplicationTarget = new ReplicationTarget(fullRepoPath,
                            new ReplicationStatus());
                    if (entry.getKey().endsWith(".finished")) {
                        // The key matches when, after removing its last "_.finished" or
                        // ".finished", it ends with repoName. For example,
                        // "artifactory.replication.libs.finished" with repoName "libs" leaves
                        // "artifactory.replication.libs", which matches.
                        if (InternalStringUtils.replaceLast(entry.getKey(), "_.finished", "").endsWith(repoName)
                                || InternalStringUtils.replaceLast(entry.getKey(), ".finished", "").endsWith(repoName)) {
                            if (!StringUtils.isBlank(entry.getValue())) {
                                // The finished value must be a whole number here; Long.valueOf
                                // throws NumberFormatException on anything else, such as a decimal
                                // value.
                                String lastCompleted = RestUtils.toIsoDateString(Long.valueOf(entry.getValue()));
                                if (replicationStatusByFullRepoPathExists(targets, fullRepoPath)) {
                                    setLastCompletedByFullRepoPath(targets, fullRepoPath, lastCompleted);

                                } else {
                                    newReplicationTarget.setLastCompleted(lastCompleted);
                                    targets.add(newReplicationTarget);
                                }
                                // The name-keyed map entry is created on first use and then
                                // overwritten by later matching entries. Two targets with the same
                                // last path element share one entry.
                                ReplicationStatus depricatedReplicationStatus = targetRepositories.get(repoName);
                                if (depricatedReplicationStatus == null) {
                                    depricatedReplicationStatus = new ReplicationStatus();
                                    targetRepositories.put(repoName, depricatedReplicationStatus);
                                }
                                depricatedReplicationStatus.setLastCompleted(lastCompleted);
                            }
                        }
                    } else if (entry.getKey().endsWith(".result")) {
                        // Same suffix matching as for ".finished", but a blank value is rejected
                        // in the same condition. The raw property value is stored as the status
                        // string.
                        if ((InternalStringUtils.replaceLast(entry.getKey(), "_.result", "").endsWith(repoName)
                                || InternalStringUtils.replaceLast(entry.getKey(), ".result", "").endsWith(repoName))
                                && !StringUtils.isBlank(entry.getValue())) {
                            if (replicationStatusByFullRepoPathExists(targets, fullRepoPath)) {
                                setStatusByFullRepoPath(targets, fullRepoPath, entry.getValue());
                            } else {
                                newReplicationTarget.setStatus(entry.getValue());
                                targets.add(newReplicationTarget);
                            }
                            ReplicationStatus depricatedReplicationStatus = targetRepositories.get(repoName);
                            if (depricatedReplicationStatus == null) {
                                depricatedReplicationStatus = new ReplicationStatus();
                                targetRepositories.put(repoName, depricatedReplicationStatus);
                            }
                            depricatedReplicationStatus.setStatus(entry.getValue());
                        }
                    }
                }
            });
        }

    }

    /**
     * Sets the status on every target whose URL equals the full path exactly.
     */
    private void setStatusByFullRepoPath(List<ReplicationTarget> targets, String fullRepoPath, String status) {
        for (ReplicationTarget target : targets) {
            if (target.getUrl().equals(fullRepoPath)) {
                target.setStatus(status);
            }
        }
    }

    /**
     * Sets the last-completed time on every target whose URL equals the full path exactly.
     */
    private void setLastCompletedByFullRepoPath(List<ReplicationTarget> targets,
            String fullRepoPath,
            String lastCompleted) {
        for (ReplicationTarget target : targets) {
            if (target.getUrl().equals(fullRepoPath)) {
                target.setLastCompleted(lastCompleted);
            }
        }
    }

    /**
     * Returns true as soon as any target reports that it holds the given full path, and false for
     * an empty list.
     */
    private Boolean replicationStatusByFullRepoPathExists(List<ReplicationTarget> targets, String fullRepoPath) {
        for (ReplicationTarget target : targets) {
            if (target.replicationStatusByFullRepoPathExists(fullRepoPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the keys of the repo's local replications followed by those of its remote
     * replications, in the order each map yields them. updateReplicationStatuses treats each key
     * as a full target path.
     */
    private List<String> getReplicationTargets(RepoPath repoPath) {
        List<String> targets = Lists.newLinkedList();
        Map<String, LocalReplicationDescriptor> localReplicationsPerRepoMap =
                configService.getDescriptor()
                        .getLocalReplicationsPerRepoMap(repoPath.getRepoKey());
        Map<String, RemoteReplicationDescriptor> remoteReplicationsPerRepoMap =
                configService.getDescriptor()
                        .getRemoteReplicationsPerRepoMap(repoPath.getRepoKey());
        localReplicationsPerRepoMap.keySet().forEach(targets::add);
        remoteReplicationsPerRepoMap.keySet().forEach(targets::add);

        return targets;
    }

    /**
     * Deployment, delete and property-change events are created when either push event replication
     * is enabled or some node is subscribed to the repo's pull replication channel. Both flags
     * travel with the event.
     */
    @Override
    public void offerLocalReplicationDeploymentEvent(RepoPath repoPath, boolean isFile) {
        boolean remoteEventPullReplicationEnabled = isRemoteEventPullReplicationEnabled(repoPath.getRepoKey());
        boolean eventReplicationEnabled = isEventReplicationEnabled(repoPath.getRepoKey());
        if (eventReplicationEnabled || remoteEventPullReplicationEnabled) {
            PushReplicationEventQueueItem event =
                    replicationService.createLocalReplicationDeploymentEvent(repoPath, isFile);
            pushEvent(event, eventReplicationEnabled, remoteEventPullReplicationEnabled);
        }
    }

    @Override
    public void offerLocalReplicationMkDirEvent(RepoPath repoPath, boolean isFile) {
        boolean eventReplicationEnabled = isEventReplicationEnabled(repoPath.getRepoKey());
        if (eventReplicationEnabled) {
            PushReplicationEventQueueItem event =
                    replicationService.createLocalReplicationMkDirEvent(repoPath, isFile);
            pushEvent(event, true, false);
        }
    }

    /**
     * Events are not sent here. They are added to an EventReplicationSessionResource attached to
     * the current storage session, which is created on first use, so events from one session
     * accumulate in one resource.
     */
    private void pushEvent(PushReplicationEventQueueItem event, boolean eventReplicationEnabled,
            boolean remoteEventPullReplicationEnabled) {
        StorageSession session = StorageSessionHolder.getSession();
        EventReplicationSessionResource resource =
                session.getOrCreateResource(EventReplicationSessionResource.class);
        resource.push(event, eventReplicationEnabled, remoteEventPullReplicationEnabled);
    }

    @Override
    public void offerLocalReplicationDeleteEvent(RepoPath repoPath, boolean isFile) {
        boolean remoteEventPullReplicationEnabled = isRemoteEventPullReplicationEnabled(repoPath.getRepoKey());
        boolean eventReplicationEnabled = isEventReplicationEnabled(repoPath.getRepoKey());
        if (eventReplicationEnabled || remoteEventPullReplicationEnabled) {
            PushReplicationEventQueueItem event =
                    replicationService.createLocalReplicationDeleteEvent(repoPath, isFile);
            pushEvent(event, eventReplicationEnabled, remoteEventPullReplicationEnabled);
        }
    }

    @Override
    public void offerLocalReplicationPropertiesChangeEvent(RepoPath repoPath, boolean isFile) {
        boolean remoteEventPullReplicationEnabled = isRemoteEventPullReplicationEnabled(repoPath.getRepoKey());
        boolean eventReplicationEnabled = isEventReplicationEnabled(repoPath.getRepoKey());
        if (eventReplicationEnabled || remoteEventPullReplicationEnabled) {
            PushReplicationEventQueueItem event =
                    replicationService.createLocalReplicationPropertiesChangeEvent(repoPath, isFile);
            pushEvent(event, eventReplicationEnabled, remoteEventPullReplicationEnabled);
        }
    }

    /**
     * Always validates the repo descriptor first. Local replications then go through the push
     * validation path, and remote replications through a check against the remote target.
     */
    public void validateTargetIsDifferentInstance(ReplicationBaseDescriptor descriptor,
            RealRepoDescriptor repoDescriptor)
            throws IOException {
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, descriptor.getRepoPath());
        if (descriptor instanceof LocalReplicationDescriptor) {
            validateLocalTargetInstance((LocalReplicationDescriptor) descriptor);
        } else if (descriptor instanceof RemoteReplicationDescriptor) {
            RepoPath repoPath = descriptor.getRepoPath();
            // The remote repository is cast to HttpRepo. A null result means the repository is
            // still being created, so the check uses the descriptor passed in instead.
            HttpRepo repo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoPath.getRepoKey());
            if (repo == null) {
                // Repo doesn't exist yet, validate explicitly with the given descriptor params
                validateRemoteTargetInstanceOnCreation(descriptor, (HttpRepoDescriptor) repoDescriptor, repoPath);
            } else {
                validateRemoteTargetInstance((RemoteReplicationDescriptor) descriptor);
            }
        }
    }

    /**
     * Builds remote settings from the descriptor being created (URL, socket timeout, sync deletes,
     * sync properties) and a temporary HTTP client, because no live repository exists to execute
     * requests yet.
     */
    private void validateRemoteTargetInstanceOnCreation(ReplicationBaseDescriptor replication,
            HttpRepoDescriptor repoDescriptor, RepoPath repoPath) throws IOException {

        ReplicationContext<RemoteReplicationSettings> context = new ReplicationContext<>();
        RemoteReplicationSettingsBuilder settingsBuilder = new RemoteReplicationSettingsBuilder(repoPath)
                .deleteExisting(replication.isSyncDeletes())
                .includeProperties(replication.isSyncProperties())
                .url(repoDescriptor.getUrl())
                .timeout(repoDescriptor.getSocketTimeoutMillis());

        RemoteTestExecutor executor = new RemoteTestExecutor(repoDescriptor);
        context.requestExecutor = executor;

        context.settings = settingsBuilder.build();

        try {
            replicationService.validateTargetIsDifferentInstance(context);
        } finally {
            // The temporary client is closed whether or not validation succeeds.
            executor.destroy();
        }
    }

    /**
     * The descriptor is cast to LocalReplicationDescriptor, so passing a remote replication
     * descriptor throws ClassCastException. The configured count and repo descriptor are passed on
     * unchanged.
     */
    public void validateTargetLicense(ReplicationBaseDescriptor descriptor, RealRepoDescriptor repoDescriptor,
            int numOfReplicationConfigured) throws IOException {
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, descriptor.getRepoPath());
        validateLocalTargetLicense((LocalReplicationDescriptor) descriptor, numOfReplicationConfigured,
                repoDescriptor);
    }

    /**
     * Changes the given list in place, so it must be mutable. Without an HA license and with more
     * than one entry, only index 0 is kept and a warning is recorded. For example, three push
     * replications become one. In all other cases the returned status holder stays empty.
     */
    public BasicStatusHolder filterIfMultiPushIsNotAllowed(
            List<LocalReplicationDescriptor> pushReplications) {
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        if (!addonsManager.isHaLicensed() && pushReplications.size() > 1) {
            LocalReplicationDescriptor firstEnabled = pushReplications.get(0);
            pushReplications.clear();
            pushReplications.add(firstEnabled);
            String moreThenOneActiveAndNotHaError = "Only an enterprise license can run a multi-push replication setup."
                    + " Only the first enabled replication will run: " + firstEnabled.getUrl();
            statusHolder.warn(moreThenOneActiveAndNotHaError, log);
        }
        return statusHolder;
    }

    /**
     * Evict left over properties that are left after replication config change.
     *
     * @param replication Entry for cleanup replication
     */
    public void cleanupLocalReplicationProperties(LocalReplicationDescriptor replication) {
        // Runs in a fixed order: read the keys present on the replication root, compute the keys
        // the current configuration expects, derive the stale ones, then delete them one by one.
        RepoPath replicationRepoPath = replication.getRepoPath();
        String repoKey = replicationRepoPath.getRepoKey();

        // Retrieve the existing property keys for the replication repo from storage
        Set<String> existingPropKeys = getExistingReplicationPropertyKeys(replicationRepoPath);
        // Retrieve the expected replication property keys for this specific repo
        List<String> replicationPropertyKeysForRepo = getLocalReplicationPropertyKeysForRepo(repoKey);
        // Retrieve a list of redundant properties to delete from the repo
        List<String> propsToBeRemoved =
                getUnusedPropsToDeleteList(replicationPropertyKeysForRepo, existingPropKeys, repoKey);
        // Delete specified redundant properties
        deleteUnusedReplicationPropertiesFromRepo(replicationRepoPath, propsToBeRemoved);
    }

    /**
     * Channel management, propagated event handling and subscriber queries below pass straight
     * through to the internal replication service.
     */
    public ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel, String targetNode,
            String requestOrigin, ArtifactoryVersion artifactoryVersion) {
        return replicationService.establishReplicationChannel(replicationOwnerModel, targetNode, requestOrigin,
                artifactoryVersion);
    }

    public void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {
        replicationService.removeReplicationChannel(replicationOwnerModel);
    }

    public void handlePropagatedRemoteReplicationEvents(String originNode, ReplicationEventQueueWorkItem events) {
        replicationService.handlePropagatedRemoteReplicationEvents(originNode, events);
    }

    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        return replicationService.getRemoteRepoSubscribers(repoKey);
    }

    public void releaseAllReposSubscribers() {
        replicationService.releaseAllReposSubscribers();
    }

    /**
     * All filter arguments are passed unchanged to the monitoring service, which applies them.
     */
    public List<ReplicationJobInfo> getReplicationJobs(String startedAfter,
            String finishedBefore,
            JobStatus jobStatus,
            ReplicationType replicationType,
            ReplicationStrategy replicationStrategy,
            String sourceRepo,
            String targetURL) {
        return monitoringService.getReplicationsJobs(startedAfter, finishedBefore, jobStatus, replicationType,
                replicationStrategy, sourceRepo, targetURL);
    }

    /**
     * Reads the current global descriptor and returns only its two block flags as the JSON-style
     * entity of a 200 response.
     */
    public Response getGlobalReplicationConfig() {
        GlobalReplicationsConfigDescriptor config = ContextHelper.get()
                .getCentralConfig()
                .getDescriptor()
                .getReplicationsConfig();
        GlobalReplicationConfig result = new GlobalReplicationConfig();
        result.setBlockPullReplications(config.isBlockPullReplications());
        result.setBlockPushReplications(config.isBlockPushReplications());
        return Response.ok().entity(result).build();
    }

    /**
     * Blocks through updateDescriptor, then picks a message. A push argument that is present and
     * not "true" means only pull was blocked. A pull argument that is present and not "true" means
     * only push was blocked. Both false means nothing changed.
     */
    public Response blockPushPull(String push, String pull) {
        updateDescriptor(push, pull, true);
        String msg = "Successfully blocked all replications, no replication will be triggered.";
        // notice that we defined default value for push and pull as true
        // if the value is not specified we should consider it as true
        // so when the value is false we should change the message 
        boolean noPush = StringUtils.isNotBlank(push) && !Boolean.parseBoolean(push);
        if (noPush) {
            msg = "Successfully blocked all pull replications, no pull replication will be triggered.";
        }
        boolean noPull = StringUtils.isNotBlank(pull) && !Boolean.parseBoolean(pull);
        if (noPull) {
            msg = "Successfully blocked all push replications, no push replication will be triggered.";
        }
        if (noPush && noPull) {
            msg = "No action taken.";
        }
        return Response.ok(msg).build();
    }

    /**
     * Same flag handling and message choice as blockPushPull, but both selected flags are cleared.
     */
    public Response unblockPushPull(String push, String pull) {
        updateDescriptor(push, pull, false);
        String msg = "Successfully unblocked all replications.";
        // notice that we defined default value for push and pull as true
        // if the value is not specified we should consider it as true
        // so when the value is false we should change the message 
        boolean noPush = StringUtils.isNotBlank(push) && !Boolean.parseBoolean(push);
        if (noPush) {
            msg = "Successfully unblocked all pull replications.";
        }
        boolean noPull = StringUtils.isNotBlank(pull) && !Boolean.parseBoolean(pull);
        if (noPull) {
            msg = "Successfully unblocked all push replications.";
        }
        if (noPush && noPull) {
            msg = "No action taken.";
        }
        return Response.ok(msg).build();
    }

    /**
     * A null argument counts as true. Any other string counts as true only when
     * Boolean.parseBoolean accepts it, case-insensitively. Each selected flag is set to status on
     * a mutable copy, which is then saved and reloaded as one configuration change.
     */
    private void updateDescriptor(String push, String pull, boolean status){
        // notice that we defined default value for push and pull as true
        // if the value is not specified we should consider it as true
        boolean pushVal = push == null || Boolean.parseBoolean(push);
        boolean pullVal = pull == null || Boolean.parseBoolean(pull);
        CentralConfigService centralConfig = ContextHelper.get().getCentralConfig();
        MutableCentralConfigDescriptor descriptor = centralConfig.getMutableDescriptor();
        if (pushVal) {
            descriptor.getReplicationsConfig().setBlockPushReplications(status);
        }
        if (pullVal) {
            descriptor.getReplicationsConfig().setBlockPullReplications(status);
        }
        centralConfig.saveEditedDescriptorAndReload(descriptor);        
    }

    /**
     * Creates a new state manager on every call and loads its state for push settings built from
     * the descriptor. Callers that need the same state twice hold on to the returned object.
     */
    private PushReplicationStateManager getReplicationState(LocalReplicationDescriptor replication) {
        return PushReplicationStateManager.createAndLoad(InternalContextHelper.get(),
                new PushReplicationSettings(replication));
    }

    /**
     * True only when the repo has an enabled local replication, that replication is enabled, push
     * replication is not blocked globally, and its event replication flag is on.
     */
    private boolean isEventReplicationEnabled(String repoKey) {
        CentralConfigDescriptor descriptor = configService.getDescriptor();
        boolean blockPushReplications = descriptor.getReplicationsConfig().isBlockPushReplications();
        LocalReplicationDescriptor localReplication = descriptor.getEnabledLocalReplication(repoKey);
        return (localReplication != null) && localReplication.isEnabled() && !blockPushReplications &&
                localReplication.isEnableEventReplication();
    }

    /**
     * Pull event replication counts as enabled when the replication service reports a subscription
     * on the repo's replication channel.
     */
    private boolean isRemoteEventPullReplicationEnabled(String repoKey) {
        return replicationService.isSubscribedToReplicationChannel(repoKey);
    }

    /**
     * Precondition: the remote repository already exists and is an HttpRepo. Its request executor
     * is used, and URL and timeout come from the stored descriptor.
     */
    private void validateRemoteTargetInstance(RemoteReplicationDescriptor descriptor) throws IOException {
        ReplicationContext<RemoteReplicationSettings> context = new ReplicationContext<>();
        RepoPath repoPath = descriptor.getRepoPath();
        HttpRepo repo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoPath.getRepoKey());
        context.requestExecutor = new RemoteReplicationRequestExecutor(repo);

        RemoteReplicationSettingsBuilder settingsBuilder = new RemoteReplicationSettingsBuilder(repoPath)
                .deleteExisting(descriptor.isSyncDeletes())
                .includeProperties(descriptor.isSyncProperties());

        RemoteRepoDescriptor remoteRepoDescriptor = repositoryService.remoteRepoDescriptorByKey(repoPath.getRepoKey());
        // A missing descriptor fails the instanceof test like any non-HTTP one, so both cases end
        // in IllegalArgumentException before any validation request is made.
        if (remoteRepoDescriptor instanceof HttpRepoDescriptor) {
            HttpRepoDescriptor httpRepoDescriptor = (HttpRepoDescriptor) remoteRepoDescriptor;
            settingsBuilder.url(httpRepoDescriptor.getUrl())
                    .timeout(httpRepoDescriptor.getSocketTimeoutMillis());
        } else {
            throw new IllegalArgumentException("Unable to execute replication for repo: cannot find remote repo: '"
                    + repoPath.getRepoKey() + "'.");
        }

        context.settings = settingsBuilder.build();

        replicationService.validateTargetIsDifferentInstance(context);
    }

    /**
     * Despite the instance-check caller, this path builds push settings and a push request
     * executor and asks for license validation, passing the active replication count and a null
     * repo descriptor.
     */
    private void validateLocalTargetInstance(LocalReplicationDescriptor descriptor) throws IOException {
        ReplicationContext<PushReplicationSettings> context = new ReplicationContext<>();
        context.settings = new PushReplicationSettings(descriptor);
        context.requestExecutor = new PushReplicationRequestExecutor(context.settings);
        int numOfReplication = isMultiPushConfiguredForThisRepo(context);
        replicationService.validateTargetLicense(context, numOfReplication, null);
    }

    /**
     * Returns the number of active local replications for the settings' repo key from the
     * context's central configuration. It returns 0 when either the settings or the context's
     * artifactoryContext is null.
     */
    private int isMultiPushConfiguredForThisRepo(
            ReplicationContext<? extends ReplicationBaseSettings> context) {
        int numOfReplication = 0;
        if (context.settings != null) {
            String repoKey = context.settings.getRepoPath().getRepoKey();
            if (context.artifactoryContext != null) {
                numOfReplication = context.artifactoryContext
                        .getCentralConfig()
                        .getDescriptor()
                        .getTotalNumOfActiveLocalReplication(repoKey);
            }
        }
        return numOfReplication;
    }

    private void validateLocalTargetLicense(LocalReplicationDescriptor descriptor, int numOfReplication,
            RealRepoDescriptor repoDescriptor) throws IOException {
        ReplicationContext<PushReplicationSettings> context = new ReplicationContext<>();
        context.settings = new PushReplicationSettings(descriptor);
        context.requestExecutor = new PushReplicationRequestExecutor(context.settings);
        replicationService.validateTargetLicense(context, numOfReplication, repoDescriptor);
    }

    @Nullable
    private String getReplicationPropertyValue(Set<Map.Entry<String, String>> entries, final String suffix) {
        Map.Entry<String, String> entry;
        try {
            entry = Iterables.find(entries, new Predicate<Map.Entry<String, String>>() {
                @Override
                public boolean apply(@Nullable Map.Entry<String, String> input) {
                    if (input == null) {
                        return false;
                    }
                    String key = input.getKey();
                    return key.startsWith(ARTIFACTORY_REPLICATION_PROP_KEY) && key.endsWith(suffix);
                }
            });
        } catch (NoSuchElementException nne) {
            return null;
        }
        return entry.getValue();
    }

    /**
     * Validation errors accumulate in the caller's status holder. A globally blocked push or pull
     * adds an error but does not return early, so the manual-task check still runs. Activation
     * happens only if no error was recorded, including errors the caller put there earlier.
     */
    private void scheduleImmediateReplicationTask(ReplicationBaseDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        boolean isRemote = (replicationDescriptor instanceof RemoteReplicationDescriptor);
        TaskService taskService = InternalContextHelper.get().getTaskService();
        GlobalReplicationsConfigDescriptor config = InternalContextHelper.get()
                .getCentralConfig()
                .getDescriptor()
                .getReplicationsConfig();
        if (replicationDescriptor instanceof LocalReplicationDescriptor && config.isBlockPushReplications()) {
            statusHolder.error("Push replication is blocked, skipping replication", log);
        }
        if (replicationDescriptor instanceof RemoteReplicationDescriptor && config.isBlockPullReplications()) {
            statusHolder.error("Pull replication is blocked, skipping replication", log);
        }
        String repoKey = replicationDescriptor.getRepoKey();
        if (StringUtils.isNotBlank(repoKey)) {
            callCanRunManualTaskCheck(replicationDescriptor, statusHolder, isRemote, taskService, repoKey);
        } else {
            // A blank repo key skips the manual-task check and records an error, which also
            // prevents activation.
            statusHolder.error("Error scheduling manual replication for an empty repository key (", log);
        }
        // if validations succeeded
        if (!statusHolder.isError()) {
            // (re)activate replication descriptor
            try {
                log.info("Activating manual {} repository replication for '{}'", isRemote ? "remote" : "local",
                        repoKey);
                // Activation goes through a ReplicationDescriptorHandler built with two nulls and
                // the flag true. Any exception it throws is logged and recorded in the status
                // holder instead of propagating.
                new ReplicationDescriptorHandler(null, null).activate(replicationDescriptor, true);
            } catch (Exception e) {
                String message = "Error scheduling manual " + (isRemote ? "remote" : "local") +
                        " repository replication for '" + repoKey + "'";
                log.error(message, e);
                statusHolder.error(message, e);
            }
        }
    }

    /**
     * Pull replications are checked by job class and repo key only. Push replications also pass
     * the target URL, so a manual check can tell apart push targets of the same repo.
     */
    private void callCanRunManualTaskCheck(ReplicationBaseDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder,
            boolean isRemote,
            TaskService taskService,
            String repoKey) {
        // verify we can run the task now
        if (isRemote) {
            taskService.checkCanStartManualTask(RemoteReplicationJob.class, statusHolder, repoKey);
        } else {
            taskService.checkCanStartManualTask(PushReplicationJob.class, statusHolder, repoKey,
                    ((LocalReplicationDescriptor) replicationDescriptor).getUrl());
        }
    }

    /**
     * With an HA license, multi-push may be configured, so the expected keys come from the
     * descriptor's per-target unique keys. Otherwise only the three single-target keys are
     * expected.
     */
    private List<String> getLocalReplicationPropertyKeysForRepo(String repoKey) {
        List<String> localRepoList;
        if (ContextHelper.get().beanForType(AddonsManager.class).isHaLicensed()) {
            localRepoList = getMultiPushUniqueKeyProperties(repoKey);
        } else {
            localRepoList = getReplicationUniquePropertyKeys(repoKey);
        }
        return localRepoList;
    }

    /**
     * For repoKey "libs" this yields "artifactory.replication.libs.started",
     * "artifactory.replication.libs.finished" and "artifactory.replication.libs.result".
     */
    private List<String> getReplicationUniquePropertyKeys(String repoKey) {
        List<String> nonMultiPushUniqueKeyList = new ArrayList<>();
        nonMultiPushUniqueKeyList.add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + ".started");
        nonMultiPushUniqueKeyList.add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + ".finished");
        nonMultiPushUniqueKeyList.add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + ".result");

        return nonMultiPushUniqueKeyList;
    }

    private List<String> getMultiPushUniqueKeyProperties(String repoKey) {
        return configService.getDescriptor()
                .getLocalReplicationsUniqueKeyForProperty(repoKey);
    }

    /**
     * Returns every property key on the replication root, including non-replication ones; the
     * filtering happens in getUnusedPropsToDeleteList.
     */
    private Set<String> getExistingReplicationPropertyKeys(RepoPath replicationRepoPath) {
        return propsService.getProperties(replicationRepoPath).keySet();
    }

    private void deleteUnusedReplicationPropertiesFromRepo(RepoPath replicationRepoPath,
            List<String> propsToBeRemoved) {

        // Deletes each listed key separately, including keys built for the trio that may not be
        // present on the repository.
        propsToBeRemoved.forEach(propToDelete ->
                propsService.deleteProperty(replicationRepoPath, propToDelete)
        );
    }

    /**
     * Construct a list of redundant properties which must be cleaned.
     *
     * @param repoReplicationPropKeys List of the property key prefix for the repository replication
     * @param existingPropKeys        List of the repository's existing properties
     * @param repoKey                 The repository key retrieved by the replication descriptor
     * @return List of the redundant properties that must be cleaned from the repository
     */
    private List<String> getUnusedPropsToDeleteList(List<String> repoReplicationPropKeys,
            Set<String> existingPropKeys, String repoKey) {
        // Each existing key is reduced to its partial key by removing the prefix plus repoKey and
        // the three suffixes. For "artifactory.replication.libs_x.started" with repoKey "libs",
        // the partial key is "_x".
        List<String> propsToBeRemoved = new ArrayList<>();

        for (String propKey : existingPropKeys) {
            String propsPartialKey = propKey
                    .replace(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey, "")
                    .replace(".started", "")
                    .replace(".finished", "")
                    .replace(".result", "");

            // A key whose partial key and full key are both absent from the expected list gets all
            // three of its keys deleted, even when only one of them exists on the repository.
            if (!repoReplicationPropKeys.contains(propsPartialKey)
                    && !repoReplicationPropKeys.contains(propKey)) {
                // A key already in the removal list belongs to a trio that was added earlier. For
                // example, after "..._x.started" adds all three "_x" keys, the existing
                // "..._x.finished" is skipped, so no key is listed twice.
                if (!propsToBeRemoved.contains(propKey)) {
                    propsToBeRemoved
                            .add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + propsPartialKey + ".started");
                    propsToBeRemoved
                            .add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + propsPartialKey + ".finished");
                    propsToBeRemoved.add(ARTIFACTORY_REPLICATION_PROP_KEY + repoKey + propsPartialKey + ".result");
                }
            }
        }
        return propsToBeRemoved;
    }

    /**
     * Pull-target validator used when the remote repository does not exist yet. It owns a
     * dedicated HTTP client built from the descriptor and closes it itself.
     */
    private static class RemoteTestExecutor extends RemoteRequestExecutor {
        private final CloseableHttpClient client;

        RemoteTestExecutor(HttpRepoDescriptor repo) {
            // Client settings come from the descriptor: proxy, token auth, host, local address,
            // credentials and cookie handling. Both connection and socket timeouts use the socket
            // timeout, with 50 connections, one retry and stale checking on.
            this(new HttpClientConfigurator()
                    .proxy(repo.getProxy())
                    .enableTokenAuthentication(repo.isEnableTokenAuthentication(), repo.getKey(), null)
                    .hostFromUrl(repo.getUrl())
                    .maxConnectionsPerRoute(50)
                    .maxTotalConnections(50)
                    .connectionTimeout(repo.getSocketTimeoutMillis())
                    .socketTimeout(repo.getSocketTimeoutMillis())
                    .staleCheckingEnabled(true)
                    .retry(1, false)
                    .localAddress(repo.getLocalAddress())
                    .authentication(repo.getUsername(), getPassword(repo), repo.isAllowAnyHostAuth())
                    .enableCookieManagement(repo.isEnableCookieManagement())
                    .build());
        }

        private RemoteTestExecutor(CloseableHttpClient client) {
            // Hands the client's execute method to the base executor as its request function and
            // keeps the client so it can be closed later.
            super(client::execute);
            this.client = client;
        }

        /**
         * The stored password is decrypted through CryptoHelper.decryptIfNeeded before being used
         * for authentication.
         */
        private static String getPassword(HttpRepoDescriptor repo) {
            return CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), repo.getPassword());
        }

        /**
         * destroy and close both close the client quietly, ignoring I/O errors, so calling either
         * more than once does no harm.
         */
        public void destroy() {
            IOUtils.closeQuietly(client);
        }

        @Override
        public void close() {
            IOUtils.closeQuietly(client);
        }
    }

    @Data
    private static class GlobalReplicationConfig {
        private boolean blockPullReplications;
        private boolean blockPushReplications;
    }
}
