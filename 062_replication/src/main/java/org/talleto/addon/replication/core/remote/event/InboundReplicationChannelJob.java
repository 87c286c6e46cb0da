/*
 * Scheduled job that spreads event-based pull replication channels over cluster nodes and creates
 * the ones this node is missing. It collects the keys of remote replications with event
 * replication enabled, sorts them, and keeps those whose index lies in [lowerBound, upperBound) of
 * the CurrentServerIndicesBound built for this node. Each kept key without an existing
 * inboundStream channel on this node gets one through InternalReplicationService; a failure for
 * one repository is logged and the rest still proceed.
 */
package org.talleto.addon.replication.core.remote.event;

import java.util.List;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.repo.cleanup.ArtifactCleanupJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.StopCommand;
import org.talleto.schedule.StopStrategy;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * runOnlyOnPrimary is false because each node opens its own share of channels.
 */
@JobCommand(
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.CURRENT,
        runOnlyOnPrimary = false,
        commandsToStop = {
                @StopCommand(command = InboundReplicationChannelJob.class, strategy = StopStrategy.IMPOSSIBLE),
                @StopCommand(command = ArtifactCleanupJob.class, strategy = StopStrategy.STOP)
        })
public class InboundReplicationChannelJob extends QuartzCommand {

    private static final Logger log = LoggerFactory.getLogger(InboundReplicationChannelJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        InternalArtifactoryContext context = InternalContextHelper.get();
        CentralConfigDescriptor descriptor = context.getCentralConfig().getDescriptor();
        List<String> requiredRepos = getRequiredRepos(descriptor);
        // With no event-replicated repositories, return before any service or HA lookups.
        if (requiredRepos.isEmpty()) {
            return;
        }
        InternalReplicationService replicationService = context.beanForType(InternalReplicationService.class);

        List<String> nodeChannels = replicationService.getNodeChannels(ChannelType.inboundStream);
        HaAddon haAddon = getHaAddon(context);
        String nodeId = haAddon.getCurrentMemberServerId();
        CurrentServerIndicesBound bounds = new CurrentServerIndicesBound(haAddon, requiredRepos);

        // Example: sorted keys [a, b, c, d] with bounds 2 and 4 select c and d; if c already has a
        // channel on this node, only d gets one.
        requiredRepos.stream()
                .filter(repoKey -> isNodeHandlesRepo(requiredRepos, repoKey, bounds))
                .filter(repoKey -> !nodeChannels.contains(repoKey))
                .forEach(repoKey -> createChannel(replicationService, repoKey, nodeId));
    }

    // The model has no channel UUID, and the path prefix comes from the repository's current
    // replication config.
    private void createChannel(InternalReplicationService replicationService, String repoKey, String nodeId) {
        RemoteReplicationDescriptor descriptor = InternalContextHelper.get()
                .getCentralConfig().getDescriptor().getRemoteReplication(repoKey);
        ReplicationOwnerModel replicationOwnerModel = new ReplicationOwnerModel(repoKey, nodeId, null,
                ChannelType.inboundStream.name(), descriptor.getPathPrefix());
        try {
            replicationService.establishReplicationChannel(replicationOwnerModel, null, null);
        } catch (Exception e) {
            log.error("Can not create an inbound replication channel for repository {}: {}", repoKey, e.getMessage());
            log.debug("Can not create an inbound replication channel for repository " + repoKey, e);
        }
    }

    // Sorting by key gives the same order on every node that reads the same config, so index
    // bounds split one shared list.
    private List<String> getRequiredRepos(CentralConfigDescriptor descriptor) {
        return descriptor.getRemoteReplications().stream()
                .filter(ReplicationBaseDescriptor::isEnableEventReplication)
                .map(ReplicationBaseDescriptor::getRepoKey)
                .sorted()
                .collect(Collectors.toList());
    }

    private boolean isNodeHandlesRepo(List<String> requiredRepos, String repoKey, CurrentServerIndicesBound bounds) {
        int indexOfRepo = requiredRepos.indexOf(repoKey);
        // The lower bound is inclusive and the upper bound exclusive.
        return indexOfRepo >= bounds.lowerBound && indexOfRepo < bounds.upperBound;
    }

    private HaAddon getHaAddon(InternalArtifactoryContext context) {
        AddonsManager addonsManager = context.beanForType(AddonsManager.class);
        return addonsManager.addonByType(HaAddon.class);
    }
}
