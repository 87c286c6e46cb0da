// Stand-in for the server core: the base of a data migration job: started as a task, it runs its migration when
// init() allows, batch after batch (the subclass finds the next batch after the last item id and submits its work
// items), then waits for the submitted items to finish.
package org.talleto.storage.jobs.migration;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.fs.FileInfo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.version.ArtifactoryServiceVersion;

public abstract class MigrationJobBase implements Runnable {

    /**
     * The id of the last item of the batches done so far.
     */
    protected long lastEntityId = 0;
    protected int queryLimit = 100;
    private final Set<String> submitted = ConcurrentHashMap.newKeySet();

    protected abstract boolean jobEnabled();

    protected abstract ArtifactoryServiceVersion getMinimalVersion();

    protected abstract String jobName();

    protected abstract AtomicInteger currentBatchCount();

    protected abstract String workQueueCallbackName();

    protected abstract void logProgress();

    protected abstract void initParams(JobExecutionContext callbackContext);

    protected abstract boolean stateOk();

    protected abstract boolean init();

    protected abstract void runMigration();

    /**
     * Submits the work of the next batch; false when there was none.
     */
    protected abstract boolean migrationLogic();

    @Override
    public void run() {
        onExecute(null);
    }

    public void onExecute(JobExecutionContext callbackContext) {
        initParams(callbackContext);
        if (init()) {
            runMigration();
        }
    }

    protected void migrationLoop() {
        lastEntityId = 0;
        while (migrationLogic()) {
            logProgress();
        }
    }

    protected void waitForSubmittedTasks() {
        while (!submitted.isEmpty()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    protected void pauseOrBreakIfNeeded() {
    }

    protected void waitBetweenBatchesIfNeeded() {
    }

    protected void markTaskAsSubmitted(String key) {
        submitted.add(key);
    }

    public void markTaskAsFinished(String key) {
        submitted.remove(key);
    }

    protected void markLastNodeId(List<FileInfo> batch, Logger log) {
        batch.stream().mapToLong(FileInfo::getId).max().ifPresent(id -> lastEntityId = id);
        log.debug("{}: batch of {} items up to id {}", jobName(), batch.size(), lastEntityId);
    }

    protected void waitForClusterUpgrade() {
    }

    protected void triggerConfigReload() {
    }

    protected NodesDao nodesDao() {
        return new NodesDao();
    }

    protected InternalRepositoryService repoService() {
        return ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    protected AqlService aqlService() {
        return ContextHelper.get().beanForType(AqlService.class);
    }

    protected DbService dbService() {
        return ContextHelper.get().beanForType(DbService.class);
    }
}
