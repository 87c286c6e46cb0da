// Stand-in for the server core: the pull replication job: pulls a remote repository's source into its cache (the
// task's "task_manual_settings" descriptor, or the configured one of its "repoKey") through the replication add-on,
// unless pull replications are blocked.
package org.talleto.repo.replication;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.RemoteReplicationSettingsBuilder;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;

@JobCommand(description = "Pull Replication", schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM,
        keyAttributes = {"repoKey"})
public class RemoteReplicationJob extends QuartzCommand {

    private static final Logger log = LoggerFactory.getLogger(RemoteReplicationJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        CentralConfigDescriptor config = ContextHelper.get().getCentralConfig().getDescriptor();
        RemoteReplicationDescriptor replication =
                (RemoteReplicationDescriptor) callbackContext.getJobDetail().getJobDataMap().get("task_manual_settings");
        if (replication == null) {
            replication = config.getRemoteReplication((String) callbackContext.getJobDetail().getJobDataMap()
                    .get("repoKey"));
        }
        if (replication == null) {
            log.warn("No pull replication configured for the task, skipping");
            return;
        }
        if (config.getReplicationsConfig().isBlockPullReplications()) {
            log.info("Pull replications are blocked, skipping the replication of '{}'", replication.getRepoKey());
            return;
        }
        RemoteRepoDescriptor remote = config.getRemoteRepositoriesMap().get(replication.getRepoKey());
        if (!(remote instanceof HttpRepoDescriptor)) {
            log.warn("No remote repository '{}' to pull into, skipping", replication.getRepoKey());
            return;
        }
        BasicStatusHolder status = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(ReplicationAddon.class).performRemoteReplication(
                        new RemoteReplicationSettingsBuilder(replication.getRepoPath())
                                .url(remote.getUrl())
                                .deleteExisting(replication.isSyncDeletes())
                                .includeProperties(replication.isSyncProperties())
                                .timeout(((HttpRepoDescriptor) remote).getSocketTimeoutMillis())
                                .build());
        if (status.isError()) {
            log.warn("Pull replication of '{}' ended with errors: {}", replication.getRepoKey(), status.getStatusMsg());
        }
    }
}
