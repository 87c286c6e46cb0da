// Stand-in for the server core: the scheduled command that runs a user plugin's job (its "action-closure" attribute).
package org.talleto.schedule.quartz;

import org.quartz.JobExecutionContext;

public class PluginCommand extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        ExecuteAction action = (ExecuteAction) callbackContext.getJobDetail().getJobDataMap().get("action-closure");
        action.execute();
    }
}
