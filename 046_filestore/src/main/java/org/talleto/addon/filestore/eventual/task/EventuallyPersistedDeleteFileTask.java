/*
 * Runs one queued delete by asking the next binary provider to delete the binary named by a marker
 * file, and removing the marker only if that delete reports success. Like the add task, it runs
 * under the guard lock keyed by the file name, with the manager's timeout. On every exit it clears
 * its entry in the manager, so a marker that is still present is retried on the next scan.
 */
package org.talleto.addon.filestore.eventual.task;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventuallyPersistedDeleteFileTask implements EventuallyPersistedTask {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedDeleteFileTask.class);

    private File file;
    private EventuallyPersisterTasksManager persisterTasksManager;

    public EventuallyPersistedDeleteFileTask(File file, EventuallyPersisterTasksManager persisterTasksManager) {
        this.file = file;
        this.persisterTasksManager = persisterTasksManager;
    }

    @Override
    public void run() {
        boolean success = false;
        // The marker file name is the checksum, used as the lock key and as the id of the binary
        // to delete.
        String sha1 = file.getName();
        ConflictsGuard executionGuard = persisterTasksManager.getExecutionGuard();
        try {
            boolean acquired = executionGuard.tryToLock(sha1, persisterTasksManager.getTimeout(), TimeUnit.MILLISECONDS);
            if (acquired) {
                // A missing marker means there is nothing to do; finally still clears the task
                // entry and calls unlock.
                if (!file.exists()) {
                    String message = String.format("The file  '%s'  doesn't exist, probably was deleted before task execution", file.getAbsolutePath());
                    log.debug(message);
                    return;
                }
                log.trace("Starting to persist 'delete file'  '{}' in the next binary provider", sha1);
                // The request is built from the checksum alone. The provider's boolean result
                // alone decides whether the marker is removed.
                boolean deleted = persisterTasksManager.getNextBinaryProvider().delete(new BinaryElementRequestImpl(sha1));
                if (deleted) {
                    log.trace("File {} successfully persist 'delete file' in the next binary provider", file.getAbsoluteFile());
                    success = true;
                } else {
                    log.error("Failed to persist 'delete file' '{}'  in the next binary provider", sha1);
                }
            } else {
                log.trace("Fail to acquire lock for 'delete file' '{}' skipping the task",FilePersistenceHelper.getRelativePath(sha1));
            }
        } catch (Exception e) {
            String message = String.format("Fail to persist 'delete file' '%s'", file.getAbsoluteFile());
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
        } finally {
            // The marker is kept after a false result or an exception, so the delete is attempted
            // again on a later pass.
            if (success && file.exists()) {
                boolean delete = file.delete();
                if (!delete) {
                    log.error("Failed to delete the 'delete file' after completing eventually persisted task  '{}'", file.getAbsoluteFile());
                }
            }
            persisterTasksManager.removeTask(file.getName());
            executionGuard.unlock(sha1);
        }
    }


}
