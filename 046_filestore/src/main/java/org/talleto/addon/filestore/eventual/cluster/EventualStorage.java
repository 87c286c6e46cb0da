package org.talleto.addon.filestore.eventual.cluster;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle with the storage (disk)
 */
class EventualStorage {

    private static final Logger log = LoggerFactory.getLogger(EventualStorage.class);

    private final File queueDir;                //The disk queue dir
    private final File preDir;                  //The disk pre-execution dir


    /**
     * Creates `_pre` and `_queue` under the given dir. Existing dirs are kept. forceMkdir throws
     * IOException if a dir cannot be made or a plain file has that name.
     */
    EventualStorage(File eventualDir) throws IOException {

        preDir = new File(eventualDir, "_pre");
        FileUtils.forceMkdir(preDir);
        queueDir = new File(eventualDir, "_queue");
        FileUtils.forceMkdir(queueDir);
    }

    /**
     * The format of the add file name is [sha1]-[timestamp]-add
     *
     * @param sha1 - sha1 of the binary
     * @return the add binary queue file name of the given checksum.
     * @see EventualAction
     */
    String addBinaryQueueFileName(String sha1) {
        // Example: sha1 "abc" at time 1000 gives "abc-1000-add". Two calls for the same sha1 in
        // the same millisecond give the same name.
        return sha1 + "-" + System.currentTimeMillis() + "-add";
    }

    /**
     * The format of the delete file name is [sha1]-[timestamp]-delete
     *
     * @param sha1 - sha1 of the binary
     * @return the delete binary queue file name of the given checksum.
     * @see EventualAction
     */
    String deleteBinaryQueueFileName(String sha1) {
        return sha1 + "-" + System.currentTimeMillis() + "-delete";
    }

    /**
     * Gets the actions map
     *
     * @return The action map {@link ChecksumActions}
     */
    @Nonnull
    Map<String, ChecksumActions> getActionsMap() {
        // listFiles returns null if queueDir is not a directory or cannot be read, which yields
        // the empty map.
        File[] allFiles = this.queueDir.listFiles();
        if (allFiles != null) {
            Map<String, ChecksumActions> allActions = Maps.newHashMap();
            for (File file : allFiles) {
                // Names that EventualAction rejects are skipped, so stray files in the queue dir
                // are ignored.
                if (EventualAction.isValid(file.getName())) {
                    EventualAction action = new EventualAction(file.getName());
                    // Actions are grouped so there is exactly one ChecksumActions per checksum.
                    ChecksumActions actions = allActions.get(action.getChecksum());
                    if (actions == null) {
                        actions = new ChecksumActions(action.getChecksum());
                        allActions.put(actions.getSha1(), actions);
                    }
                    actions.add(action);
                }
            }
            return allActions;
        } else {
            return Collections.emptyMap();
        }
    }

    @Nonnull
    ChecksumActions getActions(String sha1) {
        // Any queue name starting with sha1 is parsed here without the isValid check. A null
        // listing gives an empty ChecksumActions, never null.
        String[] files = getChecksumNames(sha1);
        ChecksumActions actions = new ChecksumActions(sha1);
        if (files != null && files.length > 0) {
            for (String file : files) {
                actions.add(new EventualAction(file));
            }
        }
        return actions;
    }


    /**
     * Remove the persistence files related to the given {@link ChecksumActions}
     *
     * @param actions - The actions whose files should be removed
     */
    void removeActions(ChecksumActions actions) {
        // Files are deleted in sorted order. The first failure stops the loop, so that file and
        // all later ones stay in the queue dir.
        for (EventualAction action : actions.getSortedActions()) {
            try {
                FileUtils.forceDelete(getFile(action));
            } catch (IOException e) {
                log.warn("Failed to delete action file: {}", getFile(action));
                log.error("", e);
                break;
            }
        }
    }

    /**
     * Gets the action file.
     *
     * @param action  - The action
     * @return  The actual file of the action in the queue folder
     */
    public File getFile(EventualAction action) {

        return getFile(action.toFileName());
    }

    /**
     * Gets the action file.
     *
     * @param fileName  - The action file name
     * @return  The actual file of the action in the queue folder
     */
    public File getFile(String fileName) {

        return new File(this.queueDir, fileName);
    }

    /**
     * @param sha1 The target file sha1
     * @return the new binary Path in the queue folder based on the given sha1
     */
    Path targetAddPath(String sha1) {
        String targetFileName = addBinaryQueueFileName(sha1);
        return Paths.get(queueDir.getAbsolutePath(), targetFileName);
    }

    /**
     * @param sha1 The target file sha1
     * @return the delete marker file Path in the queue folder based on the given sha1
     */
    Path targetDeletePath(String sha1) {
        String targetFileName = deleteBinaryQueueFileName(sha1);
        return Paths.get(queueDir.getAbsolutePath(), targetFileName);
    }

    /**
     * Saves the input stream to the pre-folder is will also calculates the sha1 and returns it back to the user
     *
     * @param in The input stream
     * @return a binary element including the sha1 of the saved stream
     */
    BinaryElement addStream(BinaryStream in) throws IOException {
        // The temp file lives in `_pre`, next to `_queue`, so the final step is a move within the
        // same eventual dir.
        File preFile = FilePersistenceHelper.createTempBinFile(preDir);
        try {
            BinaryElement binaryElement = FilePersistenceHelper.saveStreamToTempFile(in, preFile);
            // The queue name needs the sha1, which is only known after the whole stream has been
            // written.
            Path targetPath = targetAddPath(binaryElement.getSha1());
            moveFromPreToFinalStorage(preFile, targetPath);
            return binaryElement;
        } catch (Exception e) {
            log.warn("Caught exception while saving incoming stream to file {} : {}. deleting corrupted file",
                    preFile.getAbsolutePath(), e.getMessage());
            log.debug("", e);
            removeFile(preFile);
            throw e;
        } finally {
            // After a successful move preFile no longer exists. This only cleans up whatever the
            // failure path left behind.
            if (preFile.exists()) {
                FileUtils.deleteQuietly(preFile);
            }
        }
    }

    /**
     * Adding the path file of the given file sha1 to a marker of deleting this
     * Means - creating a delete file path with the sha1 and time stamp
     *
     * @param sha1 Of the file that it delete file path need to be added
     */
    boolean markForDeletion(String sha1) {
        // Returns true if a marker was created or one with the same name already existed. Returns
        // false on any other IOException.
        boolean deleted = false;
        try {
            Files.createFile(targetDeletePath(sha1));
            deleted = true;
        } catch (FileAlreadyExistsException ignored) {
            log.trace("Failed creating delete marker file '{}'. File already exist", targetDeletePath(sha1));
            deleted = true;
        } catch (IOException e) {
            log.trace("Failed marking {} for deletion: {}", sha1, e.getMessage());
        }
        return deleted;
    }

    /**
     * Moves a file from the pre-folder to its target path in the queue folder
     *
     * @param preFile    the file to save
     * @param targetPath the target Path
     * @throws IOException
     */
    private void moveFromPreToFinalStorage(File preFile, Path targetPath) throws IOException {
        try {
            log.trace("Moving {} to  '{}'", preFile.getAbsolutePath(), targetPath);
            // The atomic move means the queue dir never shows a partially written binary under its
            // final name.
            Files.move(preFile.toPath(), targetPath, StandardCopyOption.ATOMIC_MOVE);
            log.trace("Moved  {} to  '{}'", preFile.getAbsolutePath(), targetPath);
        } catch (FileAlreadyExistsException ignore) {
            log.debug("Failed moving  '{}'  to  '{}'. File already exist", preFile.getAbsolutePath(), targetPath);
            removeFile(preFile);
        }
    }


    /**
     * Try to remove a file form the pre dir
     *
     * @param file file to remove
     */
    private void removeFile(File file) {
        try {
            FileUtils.forceDelete(file);
        } catch (Exception delEx) {
            log.warn("Failed to delete file {} : {}.", file.getAbsolutePath(), delEx.getMessage());
            log.debug("", delEx);
        }
    }

    /**
     * The eventual persistence 'eventual' folder
     *
     * @return {@link File} of eventual persistence base Dir
     */
    File getEventualDir() {
        // Relies on the constructor placing `_pre` directly under the eventual dir.
        return preDir.getParentFile();
    }

    /**
     * Gets all checksum actions files names
     *
     * @param sha1 - The checksum to retrieve it action files names
     * @return all sha1 actions files names
     */
    private String[] getChecksumNames(String sha1) {
        return queueDir.list((dir, name) -> name.startsWith(sha1));
    }

    /**
     * check the pre dir and the queue dir exist and are writable
     */
    void verifyState() throws BinaryStorageException {
        // Both dirs must exist and be writable. The first one failing throws.
        if (!this.preDir.exists() || !preDir.canWrite()) {
            String msg = "_pre dir at " + preDir.getAbsolutePath() + " is not writable!";
            log.debug(msg);
            throw new BinaryStorageException(msg);
        }
        if (!this.queueDir.exists() || !queueDir.canWrite()) {
            String msg = "_queue dir at " + queueDir.getAbsolutePath() + " is not writable!";
            log.debug(msg);
            throw new BinaryStorageException(msg);
        }

    }
}
