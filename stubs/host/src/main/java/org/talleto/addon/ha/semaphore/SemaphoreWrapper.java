// Stand-in for the server core: a semaphore as the HA add-on hands it out (of this process, or of the cluster).
package org.talleto.addon.ha.semaphore;

public interface SemaphoreWrapper {

    /**
     * Takes a permit if one is free now.
     */
    boolean tryAcquire();

    void release();
}
