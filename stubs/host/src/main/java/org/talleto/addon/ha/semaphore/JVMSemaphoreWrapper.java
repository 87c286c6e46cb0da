// Stand-in for the server core: a semaphore of this process, as a single node's HA add-on hands it out.
package org.talleto.addon.ha.semaphore;

import java.util.concurrent.Semaphore;

public class JVMSemaphoreWrapper implements SemaphoreWrapper {

    private final Semaphore semaphore;

    public JVMSemaphoreWrapper(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    @Override
    public boolean tryAcquire() {
        return semaphore.tryAcquire();
    }

    @Override
    public void release() {
        semaphore.release();
    }
}
