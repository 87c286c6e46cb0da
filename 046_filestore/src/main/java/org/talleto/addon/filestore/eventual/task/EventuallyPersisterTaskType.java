package org.talleto.addon.filestore.eventual.task;

/**
 * The type of the file that is eventual persistence
 */
public enum EventuallyPersisterTaskType {

    /**
     * Constants are lower case, so name() and valueOf use these exact spellings.
     */
    add,
    delete;
}
