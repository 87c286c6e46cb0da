// Stand-in for the server core: the push replication job: runs a local repository's push replication (the
// task's "task_manual_settings" descriptor, or the configured one of its "repoKey" and "repoUrl") through the
// replication add-on, unless push replications are blocked.
package org.talleto.repo.replication;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;

@JobCommand(description = "Push Replication", schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM,
        keyAttributes = {"repoKey", "repoUrl"})
public class PushReplicationJob extends QuartzCommand {

    private static final Logger log = LoggerFactory.getLogger(PushReplicationJob.class);

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        CentralConfigDescriptor config = ContextHelper.get().getCentralConfig().getDescriptor();
        LocalReplicationDescriptor replication =
                (LocalReplicationDescriptor) callbackContext.getJobDetail().getJobDataMap().get("task_manual_settings");
        if (replication == null) {
            String repoKey = (String) callbackContext.getJobDetail().getJobDataMap().get("repoKey");
            String repoUrl = (String) callbackContext.getJobDetail().getJobDataMap().get("repoUrl");
            replication = config.getLocalReplicationsPerRepoMap(repoKey).get(repoUrl);
        }
        if (replication == null) {
            log.warn("No push replication configured for the task, skipping");
            return;
        }
        if (config.getReplicationsConfig().isBlockPushReplications()) {
            log.info("Push replications are blocked, skipping the replication of '{}'", replication.getRepoKey());
            return;
        }
        BasicStatusHolder status = ContextHelper.get().beanForType(AddonsManager.class)
                .addonByType(ReplicationAddon.class).performLocalReplication(new PushReplicationSettings(replication));
        if (status.isError()) {
            log.warn("Push replication of '{}' to '{}' ended with errors: {}", replication.getRepoKey(),
                    replication.getUrl(), status.getStatusMsg());
        }
    }
}
