package org.talleto.addon.replication.core.filelist;

/**
 * Indicate exception during filelist persistence process
 */
public class FileListPersistException extends RuntimeException {

    /**
     * Unchecked, so callers of create() are not forced to handle it.
     */
    public FileListPersistException(String message, Throwable cause) {
        super(message, cause);
    }

}
