package org.talleto.addon.filestore.eventual.task;

/**
 * The status of the file that is eventual persistence
 */
public enum EventuallyPersisterTaskStatus {

    /**
     * Constants are lower case, so name() and valueOf use these exact spellings.
     */
    pending,
    failed,
    success,
    inProcess,
    canceled
}
