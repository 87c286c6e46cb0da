/*
 * A repeating scheduled job that tries to set up the push replication queue for one repository key
 * and target URL, both taken from the job data map. Each run waits until the server context is
 * ready, then asks the replication service to initialize the queue and whether the replication is
 * still configured. The job cancels itself once initialization succeeds or the replication is
 * gone.
 */
package org.talleto.addon.replication.core.push.event;

import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.repo.replication.PushReplicationJob;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JobCommand(
        manualUser = TaskUser.CURRENT,
        schedulerUser = TaskUser.SYSTEM,
        runOnlyOnPrimary = false,
        description = "Replication init job",
        keyAttributes = {"repoKey", "targetUrl"})
public class InitQueuesContextJob extends QuartzCommand {
    private static final Logger log = LoggerFactory.getLogger(InitQueuesContextJob.class);
    // These names must stay equal to the attribute names EventQueue uses when it adds them to the
    // task.
    private static final String REPO_KEY = "repoKey";
    private static final String TARGET_URL = "targetUrl";

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        InternalArtifactoryContext context = InternalContextHelper.get();
        // Returning without cancelling keeps the repeating task scheduled, so the next interval
        // tries again.
        if (!context.isReady()) {
            log.debug("Skipping execution of '{}', server is not ready yet", PushReplicationJob.class.getName());
            // Server is not ready yet, skip the execution and wait for the next run
            return;
        }
        String repoKey = (String) callbackContext.getJobDetail().getJobDataMap().get(REPO_KEY);
        String targetUrl = (String) callbackContext.getJobDetail().getJobDataMap().get(TARGET_URL);
        InternalReplicationService replicationService = context.beanForType(InternalReplicationService.class);
        boolean initQueueSucceeded = replicationService.initQueue(repoKey, targetUrl);
        boolean replicationExist = replicationService.isReplicationExists(repoKey, targetUrl);
        log.debug("Checking if task should be canceled for {}",repoKey);
        // Only a failed init of a still-configured replication keeps the job running; for example,
        // init false and exists false cancels with the removed-from-descriptor message.
        if (!replicationExist || initQueueSucceeded) {
            cancelMyself();
            if (initQueueSucceeded) {
                log.debug("delete task for repo '{}' and target '{}' after succeeded to init context", repoKey, targetUrl);
            } else {
                log.debug("delete task for repo '{}' and target '{}' after replication was" +
                        "removed from descriptor", repoKey, targetUrl);
            }
        }
    }
}
