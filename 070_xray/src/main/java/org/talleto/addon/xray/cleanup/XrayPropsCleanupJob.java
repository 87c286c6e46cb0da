/*
 * Runs as a single-instance job under the system user. It loads every Xray property id through the
 * DAO and logs how many there are. It then passes the whole list to the Xray service with
 * BATCH_THRESHOLD as the batch size. Both beans are looked up from the current context on each
 * run.
 */
package org.talleto.addon.xray.cleanup;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talleto.addon.xray.XrayService;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.storage.db.xray.dao.XrayDao;

/**
 * Removes the Xray properties that older versions wrote on the stored items, in batches.
 */
@JobCommand(description = "Xray Properties Cleanup",
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM)
public class XrayPropsCleanupJob extends QuartzCommand {

    private static final Logger log = LoggerFactory.getLogger(XrayPropsCleanupJob.class);

    /**
     * This is the batch size given to the service along with the ids.
     */
    private static final int BATCH_THRESHOLD = 1000;

    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        // The whole id list is held in memory before any deletion starts. An empty list is still
        // passed on to the service.
        List<Long> propertyIds = ContextHelper.get().beanForType(XrayDao.class).getXrayPropertiesIds();
        log.info("Removing the Xray properties of {} items.", propertyIds.size());
        ContextHelper.get().beanForType(XrayService.class).bulkDeleteXrayProperties(propertyIds, BATCH_THRESHOLD);
        log.info("Xray properties cleanup done.");
    }
}
