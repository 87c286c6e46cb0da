package org.talleto.addon.replication.core;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.event.PushReplicationEventQueueItem;
import org.talleto.addon.replication.core.remote.event.InboundReplicationEventsQueue;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationChannelListener;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.repo.Async;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.spring.LicenseEventListener;
import org.talleto.spring.ReloadableBean;

/**
 * Replication entry point. Implementations also serve as the inbound replication events queue and
 * as a replication channel listener, and are reloaded with the configuration. The session resource
 * calls offerLocalReplicationEvent only after a commit, and only for paths that are not locally
 * generated. It calls offerRemoteReplicationEvent directly while events are pushed. The internal
 * remote variant is run asynchronously on a work queue, after the commit.
 */
public interface InternalReplicationService extends ReloadableBean, LicenseEventListener,
        InboundReplicationEventsQueue, ReplicationChannelListener {

    /**
     * Offer replication of local changes on repo path to all targets
     * Each repo path is added to the replication queue service to be replicated to all targets.
     *
     * @param event event holds all the info needed to create one replicate items for each repository.
     */
    public void offerLocalReplicationEvent(PushReplicationEventQueueItem event);

    /**
     * Offer replication of remote changes on repo path to all targets
     * Each repo path is added to the replication queue service to be replicated to all targets.
     *
     * @param event event holds all the info needed to create one replicate items for each repository.
     */
    public void offerRemoteReplicationEvent(PushReplicationEventQueueItem event);

    /**
     * Similar method to {@link #offerRemoteReplicationEvent(PushReplicationEventQueueItem)} but needs to be executed
     * by an async thread.
     *
     * @param repoPath work item holding the repo path to replicate.
     */
    @Async(delayUntilAfterCommit = true, workQueue = true)
    public void offerRemoteReplicationEventInternal(ReplicationRepoWorkItem repoPath);

    /**
     * Is the local repo is subscribed to event based replication channel
     *
     * @param repoKey - The local repo subscribers to query
     * @return True if the repo has subscribers, else False
     */
    boolean isSubscribedToReplicationChannel(String repoKey);

    /**
     * Throw an exception if the source instance is actually the same instance the replication target.
     *
     * @param context A replication context holding the information of the target host, and the local repository
     *                source.
     * @throws IOException
     */
    public void validateTargetIsDifferentInstance(ReplicationContext<? extends ReplicationBaseSettings> context)
            throws IOException;

    /**
     * Throw an exception if a push or pull replication configuration is invalid or unsupported.
     *
     * @param context    A replication context holding the information of the target host, and the local repository
     *                   source.
     * @param repoCount  Number of super repository replications.
     * @param repoConfig If this is a new repository replications (null if it is a super repo creation).
     * @throws IOException
     */
    public void validateTargetLicense(ReplicationContext<? extends ReplicationBaseSettings> context,
            int repoCount, @Nullable RealRepoDescriptor repoConfig) throws IOException;

    /**
     * Throw an exception if a repo descriptor is invalid or unsupported for replication.
     *
     * @param repoDescriptor repo descriptor to validate.
     * @param repoToValidate local repository path to replicate
     */
    public void validateRepoDescriptorForReplication(RealRepoDescriptor repoDescriptor, RepoPath repoToValidate);

    /**
     * Create a local replication event for deployment.
     *
     * @param localRepoPath local repository path to replicate
     * @param isPriority    whether this event was triggered in an async task
     * @return an event representing the necessary data for replication.
     */
    PushReplicationEventQueueItem createLocalReplicationDeploymentEvent(RepoPath localRepoPath, boolean isPriority);

    /**
     * Create a local replication event for folder creation.
     *
     * @param localRepoPath local repository path to replicate
     * @param isPriority    whether this event was triggered in an async task
     * @return an event representing the necessary data for replication.
     */
    public PushReplicationEventQueueItem createLocalReplicationMkDirEvent(RepoPath localRepoPath, boolean isPriority);

    /**
     * Create a local replication event for node deletion.
     *
     * @param localRepoPath local repository path to replicate
     * @param isPriority    whether this event was triggered in an async task
     * @return an event representing the necessary data for replication.
     */
    public PushReplicationEventQueueItem createLocalReplicationDeleteEvent(RepoPath localRepoPath, boolean isPriority);

    /**
     * Create a local replication event for a property change. isPriority tells whether this event
     * was triggered in an async task. Within one session, only the first property change per repo
     * path is kept when event replication is enabled.
     */
    public PushReplicationEventQueueItem createLocalReplicationPropertiesChangeEvent(RepoPath localRepoPath,
            boolean isPriority);

    /**
     * Initialize replication context.
     *
     * @param context replication context
     * @throws IOException
     */
    void initLocalReplicationContext(ReplicationContext<PushReplicationSettings> context) throws IOException;

    /**
     * Send replication events to all targets
     *
     * @param node   originating node id
     * @param events all needed replication info for all targets.
     */
    public void handlePropagatedRemoteReplicationEvents(String node, ReplicationEventQueueWorkItem events);

    /**
     * Returns list of the current connected event-based channel target nodes
     *
     * @param channelType - The type of channels to return - push/push-cluster
     * @return List of all the connected nodes to that channel type (remote)
     */
    List<String> getNodeChannels(ChannelType channelType);

    /**
     * Returns list of the current connected event-based channel target nodes
     *
     * @param repoKey - the repo key to retrieve its remote repo nodes
     * @return all the subscriber nodes that subscribed to the given repo key stream
     */
    Set<String> getRemoteRepoSubscribers(String repoKey);

    /**
     * Returns true if the replication should run (not handling a replication filter)
     *
     * @param localRepoPath The local repo path to replicate
     * @param targetInfo    All the replication info which used for inclusion/exclusion logic
     * @param eventType     the replication events type (deployment/property-change/deletion/...)
     */
    boolean shouldReplicate(RepoPath localRepoPath, ReplicationTargetInfo targetInfo, ReplicationEventType eventType);

    /**
     * Create replication queue
     *
     * @param repoKey       - local repo key
     * @param remoteBaseUrl - The target repo base URL
     * @return True on success creation - else False
     */
    boolean initQueue(String repoKey, String remoteBaseUrl);

    /**
     * Checking if the replication is defined on local repo to remote repo
     *
     * @return True if the local repo is configured to replicate to the target, else False
     */
    boolean isReplicationExists(String repoKey, String remoteBaseUrl);

    /**
     * Checks whether the event came from the replication target, to avoid loops in replication
     *
     * @param repoPath           The event to replicate to the target
     * @param replicationContext The replication context of the target
     * @return True if the event originated from the replication target, else False
     */
    boolean eventOriginatedFromTargetServer(PushReplicationEventQueueItem repoPath, ReplicationContext<PushReplicationSettings> replicationContext);

    /**
     * Release the Set that has all the remote subscribers for a full reload
     */
    void releaseAllReposSubscribers();
}
