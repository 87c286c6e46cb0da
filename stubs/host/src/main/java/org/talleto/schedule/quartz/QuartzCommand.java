// Stand-in for the server core: a scheduled job, run with the task's attributes in the job data map.
package org.talleto.schedule.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class QuartzCommand implements Job {

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        onExecute(context);
    }

    protected abstract void onExecute(JobExecutionContext callbackContext) throws JobExecutionException;
}
