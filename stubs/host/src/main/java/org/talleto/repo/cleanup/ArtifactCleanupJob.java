// Stand-in for the server core: the job that cleans up unused cached artifacts (this core schedules none).
package org.talleto.repo.cleanup;

import org.quartz.JobExecutionContext;
import org.talleto.schedule.quartz.QuartzCommand;

public class ArtifactCleanupJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
    }
}
