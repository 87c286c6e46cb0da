/*
 * Runs one queued add by pushing a local binary file, named by its sha1, to the next binary
 * provider, then deleting the local copy once the binary is known to be there. The manager
 * supplies the provider, the lock guard and the lock timeout. The task runs under a guard lock
 * keyed by the file name, the same key the delete task uses. On every exit it calls removeTask, so
 * a file that is still on disk is picked up again on a later dispatcher scan.
 */
package org.talleto.addon.filestore.eventual.task;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventuallyPersistedAddFileTask implements EventuallyPersistedTask {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedAddFileTask.class);

    private final File file;
    private final EventuallyPersisterTasksManager persisterTasksManager;

    public EventuallyPersistedAddFileTask(File file, EventuallyPersisterTasksManager persisterTasksManager) {
        this.file = file;
        this.persisterTasksManager = persisterTasksManager;
    }

    @Override
    public void run() {
        PreProcessChecksumBinaryStream inputStream = null;
        // The queued file's name is the checksum. It serves as the lock key, as the key in the
        // manager's running-task map and as the binary id sent to the next provider.
        String sha1 = file.getName();
        boolean success = false;
        ConflictsGuard executionGuard = persisterTasksManager.getExecutionGuard();
        try {
            log.trace("Trying to acquire lock for file '{}' the task",FilePersistenceHelper.getRelativePath(sha1));
            // Waits at most the manager's timeout in milliseconds. If the lock is not obtained,
            // success stays false and the file is left for a later scan.
            boolean acquired = executionGuard.tryToLock(sha1, persisterTasksManager.getTimeout(), TimeUnit.MILLISECONDS);
            if (acquired) {
                log.trace("Successfully acquire lock for file '{}' the task",FilePersistenceHelper.getRelativePath(sha1));

                // The early return still passes through finally, so the task entry is removed and
                // unlock is called even when the file has already gone.
                if (!file.exists()) {
                    String message = String.format("The file  '%s'  doesn't exist, probably was deleted before task execution", file.getAbsolutePath());
                    log.trace(message);
                    return;
                }

                log.trace("Starting to persist file '{}'in the next binaryProvider", sha1);

                BinaryProvider nextBinaryProvider = persisterTasksManager.getNextBinaryProvider();

                // The request carries only the checksum and the local file's length; the two null
                // arguments are passed as is.
                BinaryElementRequest request = new BinaryElementRequestImpl(sha1, null, null, file.length());
                boolean exist = nextBinaryProvider.exists(request).exists();

                // A binary the next provider already holds counts as success, so the local copy is
                // deleted without uploading it again.
                if (exist) {
                    log.trace("File  '{}'  already exist in the file store",FilePersistenceHelper.getRelativePath(sha1));
                    success = true;
                } else {
                    inputStream = new PreProcessChecksumBinaryStream(file);
                    BinaryElement binaryInfo = nextBinaryProvider.addStream(inputStream);

                    // A null result leaves success false, which keeps the file on disk so the next
                    // dispatcher pass resubmits it.
                    if (binaryInfo != null) {
                        log.trace("File  '{}'  was successfully  persisted in the next binary provider ",FilePersistenceHelper.getRelativePath(sha1));
                        success = true;
                    } else {
                        log.error("Failed to persist 'add file'  '{}'  to the next binary provider ",FilePersistenceHelper.getRelativePath(sha1));
                    }
                }

            } else {
                log.trace("Fail to acquire lock for file '{}' skipping the task",FilePersistenceHelper.getRelativePath(sha1));
            }
        } catch (Exception e) {
            String message = String.format("Fail to persist 'add file' '%s'", file.getAbsoluteFile());
            // The stack trace is logged only when debug logging is on; either way the file is kept
            // for a retry.
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
        } finally {
            // The stream is closed on every path, and before delete, since some file systems refuse
            // to delete an open file.
            IOUtils.closeQuietly(inputStream);
            // The local file is removed only after a confirmed add or an existing copy; after any
            // failure it stays queued.
            if (success && file.exists()) {
                boolean delete = file.delete();
                if (!delete) {
                    log.warn("Failed to delete 'add file' after completing eventually persisted task '{}'", file.getAbsoluteFile());
                }
            }
            persisterTasksManager.removeTask(sha1);
            executionGuard.unlock(sha1);
        }
    }
}
