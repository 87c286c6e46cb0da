// Stand-in for the server core: the replication add-on as the core calls it (runs, schedules, events, status, jobs).
package org.talleto.addon.replication;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.talleto.addon.Addon;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.replication.ReplicationJobInfo;
import org.talleto.api.rest.replication.ReplicationStatus;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.version.ArtifactoryVersion;

public interface ReplicationAddon extends Addon {

    /**
     * Whether a pulled file that exists in the cache is written again.
     */
    enum Overwrite {
        never, force
    }

    BasicStatusHolder performRemoteReplication(RemoteReplicationSettings settings);

    BasicStatusHolder performLocalReplication(PushReplicationSettings settings);

    void scheduleImmediateLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder);

    void scheduleImmediateFullTreeLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder);

    void setPushStrategy(LocalReplicationDescriptor replicationDescriptor, String strategy);

    void scheduleImmediateRemoteReplicationTask(RemoteReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder);

    ReplicationStatus getReplicationStatus(RepoPath repoPath);

    /**
     * Whether the repository of the path is created (the repository service holds it).
     */
    boolean isRepoExistInCache(RepoPath repoPath);

    void offerLocalReplicationDeploymentEvent(RepoPath repoPath, boolean isFile);

    void offerLocalReplicationMkDirEvent(RepoPath repoPath, boolean isFile);

    void offerLocalReplicationDeleteEvent(RepoPath repoPath, boolean isFile);

    void offerLocalReplicationPropertiesChangeEvent(RepoPath repoPath, boolean isFile);

    void validateTargetIsDifferentInstance(ReplicationBaseDescriptor descriptor, RealRepoDescriptor repoDescriptor)
            throws IOException;

    void validateTargetLicense(ReplicationBaseDescriptor descriptor, RealRepoDescriptor repoDescriptor,
            int numOfReplicationConfigured) throws IOException;

    BasicStatusHolder filterIfMultiPushIsNotAllowed(List<LocalReplicationDescriptor> pushReplications);

    void cleanupLocalReplicationProperties(LocalReplicationDescriptor replication);

    ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel, String targetNode,
            String requestOrigin, ArtifactoryVersion artifactoryVersion);

    void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel);

    void handlePropagatedRemoteReplicationEvents(String originNode, ReplicationEventQueueWorkItem events);

    Set<String> getRemoteRepoSubscribers(String repoKey);

    void releaseAllReposSubscribers();

    List<ReplicationJobInfo> getReplicationJobs(String startedAfter, String finishedBefore, JobStatus jobStatus,
            ReplicationType replicationType, ReplicationStrategy replicationStrategy, String sourceRepo,
            String targetURL);

    Response getGlobalReplicationConfig();

    Response blockPushPull(String push, String pull);

    Response unblockPushPull(String push, String pull);
}
