// Stand-in for the server core: its default (unlicensed) replication add-on, which replicates nothing.
package org.talleto.addon.replication;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.replication.ReplicationJobInfo;
import org.talleto.api.rest.replication.ReplicationStatus;
import org.talleto.api.rest.replication.ReplicationStatusType;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.version.ArtifactoryVersion;

@Component
public class ReplicationAddonDefault implements ReplicationAddon {

    private static final String NOT_LICENSED = "Replication is not available without a licence";

    private static BasicStatusHolder refused() {
        BasicStatusHolder status = new BasicStatusHolder();
        status.error(NOT_LICENSED, 400, org.slf4j.LoggerFactory.getLogger(ReplicationAddonDefault.class));
        return status;
    }

    @Override
    public BasicStatusHolder performRemoteReplication(RemoteReplicationSettings settings) {
        return refused();
    }

    @Override
    public BasicStatusHolder performLocalReplication(PushReplicationSettings settings) {
        return refused();
    }

    @Override
    public void scheduleImmediateLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        statusHolder.error(NOT_LICENSED, 400, org.slf4j.LoggerFactory.getLogger(ReplicationAddonDefault.class));
    }

    @Override
    public void scheduleImmediateFullTreeLocalReplicationTask(LocalReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        scheduleImmediateLocalReplicationTask(replicationDescriptor, statusHolder);
    }

    @Override
    public void setPushStrategy(LocalReplicationDescriptor replicationDescriptor, String strategy) {
    }

    @Override
    public void scheduleImmediateRemoteReplicationTask(RemoteReplicationDescriptor replicationDescriptor,
            BasicStatusHolder statusHolder) {
        statusHolder.error(NOT_LICENSED, 400, org.slf4j.LoggerFactory.getLogger(ReplicationAddonDefault.class));
    }

    @Override
    public ReplicationStatus getReplicationStatus(RepoPath repoPath) {
        return new ReplicationStatus(ReplicationStatusType.NEVER_RUN, null);
    }

    @Override
    public boolean isRepoExistInCache(RepoPath repoPath) {
        return false;
    }

    @Override
    public void offerLocalReplicationDeploymentEvent(RepoPath repoPath, boolean isFile) {
    }

    @Override
    public void offerLocalReplicationMkDirEvent(RepoPath repoPath, boolean isFile) {
    }

    @Override
    public void offerLocalReplicationDeleteEvent(RepoPath repoPath, boolean isFile) {
    }

    @Override
    public void offerLocalReplicationPropertiesChangeEvent(RepoPath repoPath, boolean isFile) {
    }

    @Override
    public void validateTargetIsDifferentInstance(ReplicationBaseDescriptor descriptor,
            RealRepoDescriptor repoDescriptor) {
        throw new IllegalStateException(NOT_LICENSED);
    }

    @Override
    public void validateTargetLicense(ReplicationBaseDescriptor descriptor, RealRepoDescriptor repoDescriptor,
            int numOfReplicationConfigured) {
        throw new IllegalStateException(NOT_LICENSED);
    }

    @Override
    public BasicStatusHolder filterIfMultiPushIsNotAllowed(List<LocalReplicationDescriptor> pushReplications) {
        return new BasicStatusHolder();
    }

    @Override
    public void cleanupLocalReplicationProperties(LocalReplicationDescriptor replication) {
    }

    @Override
    public ReplicationChannel establishReplicationChannel(ReplicationOwnerModel replicationOwnerModel,
            String targetNode, String requestOrigin, ArtifactoryVersion artifactoryVersion) {
        throw new IllegalStateException(NOT_LICENSED);
    }

    @Override
    public void removeReplicationChannel(ReplicationOwnerModel replicationOwnerModel) {
    }

    @Override
    public void handlePropagatedRemoteReplicationEvents(String originNode, ReplicationEventQueueWorkItem events) {
    }

    @Override
    public Set<String> getRemoteRepoSubscribers(String repoKey) {
        return Collections.emptySet();
    }

    @Override
    public void releaseAllReposSubscribers() {
    }

    @Override
    public List<ReplicationJobInfo> getReplicationJobs(String startedAfter, String finishedBefore,
            JobStatus jobStatus, ReplicationType replicationType, ReplicationStrategy replicationStrategy,
            String sourceRepo, String targetURL) {
        return Collections.emptyList();
    }

    @Override
    public Response getGlobalReplicationConfig() {
        return Response.status(Response.Status.BAD_REQUEST).entity(NOT_LICENSED).build();
    }

    @Override
    public Response blockPushPull(String push, String pull) {
        return getGlobalReplicationConfig();
    }

    @Override
    public Response unblockPushPull(String push, String pull) {
        return getGlobalReplicationConfig();
    }
}
