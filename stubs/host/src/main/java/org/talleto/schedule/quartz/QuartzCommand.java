// Stand-in for the server core: a scheduled job, run with the task's attributes (and its token, "task.token") in the
// job data map.
package org.talleto.schedule.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class QuartzCommand implements Job {

    public static final String TASK_TOKEN = "task.token";

    private JobExecutionContext context;

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        this.context = context;
        onExecute(context);
    }

    protected abstract void onExecute(JobExecutionContext callbackContext) throws JobExecutionException;

    /**
     * Cancels the task that runs this command (it runs no more).
     */
    protected void cancelMyself() {
        Object token = context == null ? null : context.getJobDetail().getJobDataMap().get(TASK_TOKEN);
        if (token != null) {
            org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.schedule.TaskService.class)
                    .cancelTask((String) token, false);
        }
    }
}
