/*
 * Scheduled job that removes incomplete release bundles by handing the work to the cleanup
 * service; the annotation makes it a singleton, run as the system user and only on the primary
 * node.
 */
package org.talleto.addon.release.bundle.cleanup;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;
import org.quartz.JobExecutionContext;

/**
 * Running the job that cleans incomplete release bundles
 */
@JobCommand(
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        runOnlyOnPrimary = true,
        description = "Incomplete Release Bundles Cleanup Job"
)
public class ReleaseBundleCleanupJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        // The service is looked up from the static context holder on each run, not held in a
        // field.
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        ReleaseBundleCleanupService cleanupService = artifactoryContext.beanForType(ReleaseBundleCleanupService.class);
        cleanupService.cleanup();
    }
}
