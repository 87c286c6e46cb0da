// Stand-in for the server core: helpers for exceptions (the root cause of one).
package org.talleto.util;

public abstract class ExceptionUtils {

    /**
     * The last exception of the cause chain (the throwable itself when it has no cause).
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
