/*
 * Marks runnable add and delete persistence tasks for the tasks manager.
 */
package org.talleto.addon.filestore.eventual.task;

public interface EventuallyPersistedTask extends Runnable {

}
