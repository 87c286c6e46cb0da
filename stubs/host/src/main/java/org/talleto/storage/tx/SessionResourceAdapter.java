// Stand-in for the server core: a resource of a storage session, told when the session's transaction ends.
package org.talleto.storage.tx;

public abstract class SessionResourceAdapter {

    /**
     * Told once the transaction is done: committed or rolled back.
     */
    public void afterCompletion(boolean commit) {
    }
}
