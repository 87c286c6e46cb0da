// Stand-in for the server core: the job that imports repositories (other jobs name it as one not to run beside).
package org.talleto.repo.service;

import org.quartz.JobExecutionContext;
import org.talleto.schedule.quartz.QuartzCommand;

public class ImportJob extends QuartzCommand {

    /**
     * The stand-in imports through RepositoryService.importFrom; this job does nothing of its own.
     */
    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
    }
}
