/*
 * Schedules and runs the removal of release bundles left incomplete longer than a configured
 * number of hours. On init, a repeating cleanup job starts only if that period is set and
 * positive. Each job run calls cleanup, which admits one run at a time, asks the bundle service
 * for expired ids and deletes each one. Destroy cancels the job's tasks, and reload does nothing,
 * so the schedule is fixed at init while doCleanup reads the period again on every run.
 */
package org.talleto.addon.release.bundle.cleanup;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.release.bundle.ReleaseBundleService;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = ReleaseBundleCleanupService.class, initAfter = {TaskService.class, InternalRepositoryService.class},
        listenOn = CentralConfigKey.none)
public class ReleaseBundleCleanupServiceImpl implements ReleaseBundleCleanupService {
    private static final Logger log = LoggerFactory.getLogger(ReleaseBundleCleanupServiceImpl.class);

    // One permit: a concurrent second call fails tryAcquire and returns at once rather than
    // waiting.
    private final Semaphore cleanupSemaphore = new Semaphore(1);

    @Autowired
    private ReleaseBundleService releaseBundleService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Override
    public void init() {
        Long cleanupPeriod = centralConfigService.getDescriptor().getReleaseBundlesConfig().getIncompleteCleanupPeriodHours();
        // A null, zero or negative period starts no task, so no cleanup is scheduled; for example,
        // 0 hours disables it.
        if (cleanupPeriod != null && cleanupPeriod > 0) {
            // The initial delay and the repeat interval are the same configured seconds in
            // milliseconds, so 300 seconds gives 300000 ms for each.
            TaskBase cleanupTask = TaskUtils.createRepeatingTask(ReleaseBundleCleanupJob.class,
                    TimeUnit.SECONDS.toMillis(ConstantValues.releaseBundleCleanupIntervalSecs.getLong()),
                    TimeUnit.SECONDS.toMillis(ConstantValues.releaseBundleCleanupIntervalSecs.getLong()),
                    "Incomplete Release Bundles Cleanup");
            taskService.startTask(cleanupTask, false);
        }
    }

    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
    }

    @Override
    public void destroy() {
        taskService.cancelTasks(ReleaseBundleCleanupJob.class, true);
    }

    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {
    }

    @Override
    public void cleanup() {
        // Only single cleanup run allowed each time
        if (!cleanupSemaphore.tryAcquire()) {
            log.debug("Cleanup already running, this request is ignored.");
            return;
        }

        log.info("Starting to cleanup incomplete Release Bundles");
        // Releasing in finally means an exception from doCleanup cannot keep the permit and block
        // every later run, though the finished message is then not logged.
        try {
            doCleanup();
        } finally {
            cleanupSemaphore.release();
        }
        log.info("Finished incomplete Release Bundles cleanup");
    }

    private void doCleanup() {
        // Cleanup bundles that have not been completed within the configured period
        Long cleanupPeriod = centralConfigService.getDescriptor().getReleaseBundlesConfig().getIncompleteCleanupPeriodHours();
        List<Long> idsToDelete = releaseBundleService.findExpiredBundlesIds(cleanupPeriod);
        for (Long id : idsToDelete) {
            // Bundles are deleted one by one, so an exception stops the loop and leaves the
            // remaining ids for a later run.
            releaseBundleService.deleteBundle(id);
        }
    }
}
