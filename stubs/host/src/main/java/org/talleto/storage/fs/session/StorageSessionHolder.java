// Stand-in for the server core: the storage session of the current thread's storage operation (its resources are
// told when the operation is done).
package org.talleto.storage.fs.session;

import org.talleto.schedule.WorkQueueAsyncBeanPostProcessor;

public final class StorageSessionHolder {

    private static final ThreadLocal<StorageSession> SESSION = new ThreadLocal<>();

    private StorageSessionHolder() {
    }

    /**
     * The session of the thread's storage operation; IllegalStateException when the thread runs none.
     */
    public static StorageSession getSession() {
        StorageSession session = SESSION.get();
        if (session == null) {
            StorageSession created = new StorageSession();
            if (!WorkQueueAsyncBeanPostProcessor.afterCommit(() -> {
                SESSION.remove();
                created.complete(true);
            })) {
                throw new IllegalStateException("No storage session: the thread runs no storage operation");
            }
            SESSION.set(created);
            session = created;
        }
        return session;
    }
}
