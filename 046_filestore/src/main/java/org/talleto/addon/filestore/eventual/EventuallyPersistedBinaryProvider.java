/*
 * Stages binary adds and deletes as local files under an "eventual" directory, in front of the
 * next provider in the chain. addStream saves the stream to a temp file in "_pre" and then,
 * holding a per-sha1 lock from the cluster conflicts guard, either cancels a pending delete
 * marker, keeps an existing add file, or persists the temp file into "_add". delete mirrors this:
 * it cancels a pending add or creates an empty marker in "_delete". Reads check "_delete", then
 * "_add", then fall through to next(). A task manager, built only where background tasks may run,
 * receives this provider and can read its settings through the getters.
 */
package org.talleto.addon.filestore.eventual;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.eventual.task.EventuallyPersisterTasksManager;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.codehaus.plexus.util.FileUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file strategies and the protector stay null until initialize() runs, so every request method
 * here depends on it having been called first.
 */
@BinaryProviderClassInfo(nativeName = "eventual")
public class EventuallyPersistedBinaryProvider extends BinaryProviderBase {

    private static final Logger log = LoggerFactory.getLogger(EventuallyPersistedBinaryProvider.class);
    /**
     * Stays null on nodes that may not run background tasks, which is why stopPersister checks it.
     */
    private EventuallyPersisterTasksManager taskManager;
    private FileProviderStrategyImpl addFileProvider;
    private FileProviderStrategyImpl deleteFileProvider;
    private int queueSize;
    /**
     * Upper bound in milliseconds on how long waitForPermissions keeps retrying the sha1 lock
     * before giving up.
     */
    private long timeout;
    /**
     * Read here and only exposed through its getter.
     */
    private long waitForHazelcastTime;
    private long dispatcherInterval;
    private int numberOfThreads;

    private BinaryProviderProtector binaryProviderProtector;

    /**
     * Settings and strategies are set before the task manager is created, so the task manager gets
     * a provider whose getters already return configured values.
     */
    public void initialize() {
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(getClass(), getParam("endpoint"));
        setVariables();
        createEventuallyPersistedDirs();
        createTaskManager();
    }

    private void setVariables() {
        //The time that the eventual will wait for the execution guard to release the lock
        this.timeout = getLongParam("timeout");
        this.waitForHazelcastTime = getLongParam("hazelcastWaitingTime");
        //The interval between each dispatcher execution
        this.dispatcherInterval = getLongParam("dispatcherInterval");
        //The number of threads that will execute tasks concurrently
        this.numberOfThreads = getIntParam("numberOfThreads");
        this.queueSize = getIntParam("queueSize");
    }

    private void createEventuallyPersistedDirs() {
        // The cluster data dir is preferred. If both params are null, File treats "eventual" as a
        // path relative to the working directory.
        String dataDir = getParam("clusterDataDir");
        if (dataDir == null) {
            dataDir = getParam("baseDataDir");
        }
        File baseDir = new File(dataDir, "eventual");
        File preBinariesDir = new File(baseDir, "_pre");
        File additionBinariesDir = new File(baseDir, "_add");
        File deleteBinariesDir = new File(baseDir, "_delete");
        String id = getId();
        // Both strategies share "_pre" as their temp directory; only the add strategy creates temp
        // files here.
        this.addFileProvider = new FileProviderStrategyImpl(id, additionBinariesDir, preBinariesDir);
        this.deleteFileProvider = new FileProviderStrategyImpl(id, deleteBinariesDir, preBinariesDir);
    }

    private void createTaskManager() {
        // Only nodes allowed by the store context get a task manager; elsewhere this provider
        // still stages files but runs no background work.
        if (getCallbackService().getBinaryStoreContext().canRunBackgroundTasks(getId())) {
            this.taskManager = new EventuallyPersisterTasksManager(this);
            getCallbackService().registerContextListener(taskManager);
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(final BinaryElementRequest request) {
        log.debug("Starting to check if the file  '{}'  exist in the eventually persisted", request);
        // A delete marker is checked first, so a sha1 with both files reports DELETING. In every
        // branch next().exists is also called, so the returned response holds the states of the
        // downstream providers too.
        if (deleteFileProvider.exists(request.getSha1())) {
            log.debug("Finished to check if the file  '{}'  exist in the eventually persisted", request);
            addResponse(BinaryElementState.DELETING, request);
            next().exists(request);
        } else if (addFileProvider.exists(request.getSha1())) {
            log.trace("The file exist locally  '{}'", request);
            log.debug("Finished to check if the file  '{}'  exist in the eventually persisted", request);
            addResponse(BinaryElementState.PRESENT, request);
            next().exists(request);
        } else {
            log.debug(
                    "File '{}' not found in the local persist dir " +
                            "trying to check if the file exist in the next binary provider",
                    request);
            addResponse(BinaryElementState.NOT_PRESENT, request);
            next().exists(request);
        }
        return request.response();
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        // The license check runs before any file is touched; exists and delete do not call it.
        permittedByLicense();
        String sha1 = request.getSha1();
        log.debug("Starting to get file  '{}' from eventually persisted", sha1);
        // A pending deletion hides the binary even if the next provider still holds it.
        if (deleteFileProvider.exists(sha1)) {
            throw new BinaryNotFoundException("Binary is scheduled for deletion '" + sha1 + "'");
        }
        if (addFileProvider.exists(sha1)) {
            try {
                log.debug("Returning file {} from local eventual storage", sha1);
                return new FileInputStream(addFileProvider.getFile(sha1));
            } catch (FileNotFoundException e) {
                log.debug(
                        "File {} not found in the local persist dir trying to get the file from the next binary provider",
                        sha1);
                return forwardStreamInternal(request);
            }
        } else {
            log.debug(
                    "File '{}' not found in the local persist dir " +
                            "trying to get the file from the next binary provider",
                    sha1);
            return forwardStreamInternal(request);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream in) throws IOException {
        permittedByLicense();

        // These start null so the finally block can tell how far the try got: whether a sha1 is
        // known and whether a lock was taken.
        File preFileStoreFile = null;
        BinaryElement binary = null;
        PersistedFileState persistedFileState = null;
        try {
            preFileStoreFile = addFileProvider.createTempFile();
            // The sha1 is only known after the whole stream is saved, so the lock keyed by it can
            // only be taken afterwards.
            binary = FilePersistenceHelper.saveStreamToTempFile(in, preFileStoreFile);
            log.debug("Starting to persist 'add file'  '{}'  locally", binary.getSha1());
            // The delete strategy is passed as the one to cancel, so an add arriving while a
            // delete is pending removes the delete marker.
            persistedFileState = waitForPermissions(binary.getSha1(), "binary add", deleteFileProvider, addFileProvider);
            switch (persistedFileState) {
                // The pending delete marker was removed. Nothing is written to "_add"; the temp
                // file is dropped in finally.
                case CANCELED:
                    log.debug(
                            "Finished to persist 'add file' '{}'  locally," +
                                    " (persisted 'delete file' has been canceled)",
                            binary.getSha1()
                    );
                    break;
                // A file with the same sha1 is already staged, so the new copy is discarded by the
                // finally block.
                case DESTINATION_FILE_EXIST:
                    break;
                case PERSIST_FILE_NOT_EXIST:
                    // The returned file replaces preFileStoreFile, so the cleanup in finally acts
                    // on whatever persistFile hands back.
                    preFileStoreFile = FilePersistenceHelper.persistFile(binary, preFileStoreFile, addFileProvider);
                    log.debug("Finished to persist 'add file'  '{}'  locally", binary.getSha1());
                    break;
                default:
                    String message = String.format("Unsupported persisted file state '%s', " +
                                    "The persisted file state should be either canceled or DESTINATION_FILE_EXIST or PERSIST_FILE_NOT_EXIST",
                            persistedFileState);
                    throw new IllegalStateException(message);
            }
        } catch (InterruptedException e) {
            String message = String.format("Could not acquire lock to persist 'add file':  '%s'  ", binary.getSha1());
            if (log.isDebugEnabled()) {
                // The stack trace is logged only when debug logging is on.
                log.error(message, e);
            } else {
                log.error(message);
            }
            // Restores the interrupt flag, which the catch cleared, before turning the failure
            // into an unchecked exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(message, e);
        } finally {
            if (binary != null) {
                log.debug("Attempting to release lock for: {}", binary.getSha1());
                // A non-null state means waitForPermissions returned with the lock held. On
                // timeout it throws and the state stays null, so no unlock is attempted.
                if (persistedFileState != null) {
                    getExecutionsGuard().forceUnlock(binary.getSha1());
                }
            }
            // Runs on every exit path, so a failed or skipped add leaves no temp file in "_pre".
            if (preFileStoreFile != null &&
                    preFileStoreFile.exists() && !preFileStoreFile.delete()) {
                log.error("Could not delete temp file '{}'", preFileStoreFile.getAbsolutePath());
            }
        }
        return binary;
    }

    /**
     * Both adds and deletes lock on the same guard, so operations on one sha1 are serialised
     * across the cluster.
     */
    public ConflictsGuard<String> getExecutionsGuard() {
        return getCallbackService().getBinaryStoreContext().getLockingMapFactoryProvider().getConflictsGuard();
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        boolean fileToDeleteExist;
        String sha1 = request.getSha1();
        PersistedFileState persistedFileState = null;
        try {
            log.debug("Starting to persist 'delete file'  '{}'  locally", sha1);
            // The roles are swapped compared with addStream: a pending add file is cancelled, and
            // the delete strategy is the destination.
            persistedFileState = waitForPermissions(sha1, "binary delete", addFileProvider,
                    deleteFileProvider);
            switch (persistedFileState) {
                // Removing the staged add file counts as a completed delete, so no marker is
                // written.
                case CANCELED:
                    log.debug("Finished to persist 'delete file' locally '{}' locally," +
                            " (persisted 'add file' has been canceled)", sha1);
                    return true;
                case DESTINATION_FILE_EXIST:
                    return true;
                case PERSIST_FILE_NOT_EXIST:
                    log.debug("Finished to persist 'delete file'  '{}'  locally", sha1);
                    // The marker is an empty file; its mere presence is what exists and getStream
                    // check.
                    fileToDeleteExist = createEmptyFile(sha1);
                    break;
                default:
                    String message = "Unsupported persisted file state " + persistedFileState +
                            ", The persisted file state should be either canceled or DESTINATION_FILE_EXIST or PERSIST_FILE_NOT_EXIST";
                    throw new IllegalStateException(message);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            String message = String.format("Could not acquire lock to persist \"delete file\": '%s'", sha1);
            if (log.isDebugEnabled()) {
                log.error(message, e);
            } else {
                log.error(message);
            }
            return false;
        } catch (Exception e) {
            log.error("Failed to delete the file  '{}'", sha1, e);
            return false;
        } finally {
            if (persistedFileState != null) {
                getExecutionsGuard().forceUnlock(sha1);
            }
        }
        return fileToDeleteExist;
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        // This provider keeps no storage figures of its own, so the next provider's info is
        // returned unchanged.
        return next().getStorageInfo();
    }

    /**
     * Returns only with the sha1 lock held. Each pass tries the lock for max(elapsed, 1) ms: the
     * first try waits 1 ms, and after a failed try and a 1000 ms sleep the next waits about 1001
     * ms. The loop runs while elapsed <= timeout, so even a timeout of 0 gets one attempt.
     */
    private PersistedFileState waitForPermissions(String sha1, String taskType, FileProviderStrategyImpl cancel, FileProviderStrategyImpl add)
            throws InterruptedException {
        long start = System.currentTimeMillis();
        long current = System.currentTimeMillis();
        ConflictsGuard<String> conflictsGuard = getExecutionsGuard();
        while (current - start <= this.timeout) {
            long remainder = Math.max(current - start, 1);
            boolean acquired = conflictsGuard.tryToLock(sha1, remainder, TimeUnit.MILLISECONDS);
            if (acquired) {
                log.trace("acquired lock for sha1 '{}' type '{}'", sha1, taskType);
                // With no opposing file to cancel, the result only says whether the destination
                // file is already there.
                if (!cancel.exists(sha1)) {
                    if (add.exists(sha1)) {
                        return PersistedFileState.DESTINATION_FILE_EXIST;
                    }
                    return PersistedFileState.PERSIST_FILE_NOT_EXIST;
                }
                // Cancelling means deleting the opposing file; false means File.delete could not
                // remove it.
                boolean deleted = cancel.delete(sha1);
                if (deleted) {
                    log.trace("successfully cancel delete task for file  '{}'", sha1);
                    return PersistedFileState.CANCELED;
                }
                log.error("Failed to delete persisted 'add file'  '{}'", sha1);
                // The lock is released before sleeping so other holders can proceed; the next pass
                // has to acquire it again.
                conflictsGuard.forceUnlock(sha1);
                Thread.sleep(1000);
            } else {
                //if we couldn't get the lock check again on files that are currently being removed.
                Thread.sleep(1000);
            }
            current = System.currentTimeMillis();
        }
        String message = String.format("Waiting for file '%s' to be removed exceeded timeout", sha1);
        // An InterruptedException signals the timeout, so callers handle it the same way as a real
        // interrupt.
        throw new InterruptedException(message);
    }

    private InputStream forwardStreamInternal(BinaryElementRequest request) {
        log.trace("Trying to return file  '{}'  from next binary provider ", request.getSha1());
        return next().getStream(request);
    }

    /**
     * Returns true when the marker exists after the call. It returns false only when createNewFile
     * reports the file already present, meaning it appeared between the exists check and the
     * create.
     */
    private boolean createEmptyFile(String sha1) throws IOException {
        File targetFile = deleteFileProvider.getFile(sha1);
        log.trace("Creating empty file for deletion:  '{}'", targetFile);
        Path targetPath = targetFile.toPath();
        boolean fileToDeleteExist = true;
        if (!targetFile.exists()) {
            // The relative path from FilePersistenceHelper may include subdirectories, which must
            // exist before createNewFile.
            Files.createDirectories(targetPath.getParent());
            boolean created = targetFile.createNewFile();
            if (!created) {
                fileToDeleteExist = false;
                log.error("Could not delete file " + targetFile.getAbsolutePath());
            }
        } else {
            log.trace("File {} already exist in persist dir  '{}'", targetPath, deleteFileProvider.getBinariesDir());
        }
        return fileToDeleteExist;
    }

    /**
     * Does nothing on nodes where no task manager was created.
     */
    public void stopPersister() {
        if (this.taskManager != null) {
            log.info("Stopping the task persister process for " + getProviderMetaData().getId());
            this.taskManager.stop();
        }
    }

    public int getQueueSize() {
        return queueSize;
    }

    public long getTimeout() {
        return timeout;
    }

    public FileProviderStrategyImpl getDeleteFileProvider() {
        return deleteFileProvider;
    }

    public FileProviderStrategyImpl getAddFileProvider() {
        return addFileProvider;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public long getWaitForHazelcastTime() {
        return waitForHazelcastTime;
    }

    public long getDispatcherInterval() {
        return dispatcherInterval;
    }

    /**
     * Each value is returned with the sha1 lock held, and callers release it in their finally
     * blocks.
     */
    private enum PersistedFileState {
        CANCELED, DESTINATION_FILE_EXIST, PERSIST_FILE_NOT_EXIST
    }

    public EventuallyPersisterTasksManager getTaskManager() {
        return taskManager;
    }

    /**
     * Maps a sha1 to a file under binaryDir using FilePersistenceHelper's relative path, and
     * creates temp files under preBinaryDir, so staged and temporary files stay in separate trees.
     */
    public static class FileProviderStrategyImpl implements FileProviderStrategy {

        private String binaryProviderId;
        private File binaryDir;
        private File preBinaryDir;

        public FileProviderStrategyImpl(String binaryProviderId, File binaryDir, File preBinaryDir) {
            // All three arguments are required, and both directories are created eagerly; a
            // directory that cannot be created fails construction with IllegalStateException.
            if (StringUtils.isBlank(binaryProviderId)) {
                throw new IllegalArgumentException("Cannot have a sub file strategy with no id");
            }
            this.binaryProviderId = binaryProviderId;
            if (binaryDir == null) {
                throw new IllegalArgumentException(
                        "Cannot have a sub file strategy for '" + binaryProviderId + "' with no binary folder");
            }
            this.binaryDir = binaryDir;
            if (preBinaryDir == null) {
                throw new IllegalArgumentException(
                        "Cannot have a sub file strategy for '" + binaryProviderId + "' with no pre binary folder");
            }
            this.preBinaryDir = preBinaryDir;
            try {
                FileUtils.forceMkdir(preBinaryDir);
                FileUtils.forceMkdir(binaryDir);
            } catch (IOException e) {
                throw new IllegalStateException(
                        "Failed to create binary directory for " + binaryProviderId + " : " + e.getMessage(), e);
            }
        }

        @Nonnull
        public File createTempFile() {
            return FilePersistenceHelper.createTempBinFile(preBinaryDir);
        }

        @Nonnull
        public File getFile(String sha1) {
            return new File(binaryDir, FilePersistenceHelper.getRelativePath(sha1));
        }

        @Override
        public File getBinariesDir() {
            return binaryDir;
        }

        /**
         * Same result as exists.
         */
        public boolean isFileExists(String sha1) {
            return exists(sha1);
        }

        public boolean exists(String sha1) {
            return getFile(sha1).exists();
        }

        public boolean delete(String sha1) {
            // File.delete returns false both when the file is missing and when it cannot be
            // removed.
            return getFile(sha1).delete();
        }

        @Override
        public String toString() {
            // For example, the add strategy of provider "p1" prints as "p1:_add".
            return binaryProviderId + ":" + this.binaryDir.getName();
        }
    }

    /**
     * The protector, built in initialize() from the "endpoint" param, throws when not permitted.
     * Only getStream and addStream call this check.
     */
    private void permittedByLicense() {
        String errorMessage = "Eventual binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }
}
